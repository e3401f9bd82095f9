// Stands in for the IntelliJ Platform's @Service annotation (light services need no descriptor entry).
package com.intellij.openapi.components;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    Level[] value() default {};

    enum Level { APP, PROJECT }
}
