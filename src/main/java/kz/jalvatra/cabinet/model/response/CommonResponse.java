/*
 * The four fields shared by the response classes extending it, with all-arguments and empty
 * constructors.
 */
package kz.jalvatra.cabinet.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CommonResponse {

    private String method;
    private String requestId;
    private String code;
    private String message;
}
