/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.renrovex.map;

public class BaiduMapShadowNode {
}
