package com.appnext.core;

/** Stand-in for AppNext's creative type (an ad service, not rebuilt). */
public enum AppnextAdCreativeType {
    STATIC
}
