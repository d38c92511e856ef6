/*
 * A result code plus a message that stays null until set; Lombok generates accessors.
 */
package kz.jalvatra.cabinet.model;

import lombok.Data;

@Data
public class ResponseMessage {

    private String code;
    private String message;

    public ResponseMessage(String code) {
        this.code = code;
    }
}
