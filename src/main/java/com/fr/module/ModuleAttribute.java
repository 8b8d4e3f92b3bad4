/*
 * Names the attributes a module can be asked for through getAttribute.
 */
package com.fr.module;

public enum ModuleAttribute {
    Description
}
