/*
 * Marks a method with a listener name string and is kept at runtime so reflection can read it.
 */
package com.torbenix.ejoysdk.channel.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BindListener {
    String value();
}
