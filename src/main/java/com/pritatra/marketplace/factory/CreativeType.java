/*
 * The two creative kinds; ManagedAdRequest starts as HTML.
 */
package com.pritatra.marketplace.factory;

public enum CreativeType {
    HTML,
    VIDEO
}
