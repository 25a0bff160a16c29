/**
 * Stand-in for the vivo push SDK listener of a push switch: state 0 on success.
 */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
