// Stand-in for React Native's bridge Promise (host runtime); the JS host implements it.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
