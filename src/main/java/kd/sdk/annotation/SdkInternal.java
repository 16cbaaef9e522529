package kd.sdk.annotation;

public @interface SdkInternal {
}
