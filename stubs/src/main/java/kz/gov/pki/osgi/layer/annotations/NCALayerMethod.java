// Stand-in for the signing host's module API: marks a method that a request may name.
package kz.gov.pki.osgi.layer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NCALayerMethod {
}
