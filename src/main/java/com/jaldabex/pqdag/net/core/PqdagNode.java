/*
 * Empty class with no fields or methods, holding no state.
 */
package com.jaldabex.pqdag.net.core;

public class PqdagNode {
}
