// Stand-in for Mixin's @Inject: calls the handler at a point of the target method.
// require = 0 lets a missing target method pass.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Inject {
    String[] method();

    At at();

    boolean cancellable() default false;

    int require() default -1;
}
