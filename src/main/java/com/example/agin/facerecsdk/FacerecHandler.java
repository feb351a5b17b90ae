/*
 * Empty common base type that HandlerFactory methods return; callers cast it to the concrete
 * handler.
 */
package com.example.agin.facerecsdk;

public class FacerecHandler {
}
