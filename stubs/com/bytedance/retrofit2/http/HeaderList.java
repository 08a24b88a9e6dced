/*
 * Stand-in for the outside HTTP library that the network.api services are declared for; it can't
 * be had here, so this small working replacement takes its place (see README).
 */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * the parameter, a List of g.main.Header, is sent as request headers
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface HeaderList {
}
