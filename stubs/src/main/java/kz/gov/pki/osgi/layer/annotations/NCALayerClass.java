// Stand-in for the signing host's module API: marks a class whose methods take requests.
package kz.gov.pki.osgi.layer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NCALayerClass {
}
