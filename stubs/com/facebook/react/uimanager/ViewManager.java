// Stand-in for React Native's ViewManager (host runtime); only used as a type here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
