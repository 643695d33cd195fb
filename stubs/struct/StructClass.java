// Stand-in for the javastruct library's @StructClass (not served by Maven Central): marks a class
// whose @StructField fields StructPacker and StructUnpacker lay out as bytes.
package struct;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StructClass {
}
