package kd.sdk.annotation;

public @interface SdkPublic {
}
