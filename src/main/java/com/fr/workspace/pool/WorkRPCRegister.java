/*
 * Bundles a service interface, its implementation and how the service is reached into one
 * immutable value. The constructor is private, so instances come only from the two wrap factories.
 * The two-argument form leaves the type null. The type parameter T ties the implementation to the
 * interface class at compile time.
 */
package com.fr.workspace.pool;

/**
 * One workspace service: its interface, the implementation that serves it, and how it is reached
 * (null when not named).
 */
public class WorkRPCRegister<T> {
    private final WorkRPCType type;
    private final Class<T> interfaceClass;
    private final T implementation;

    private WorkRPCRegister(WorkRPCType type, Class<T> interfaceClass, T implementation) {
        this.type = type;
        this.interfaceClass = interfaceClass;
        this.implementation = implementation;
    }

    public static <T> WorkRPCRegister<T> wrap(WorkRPCType type, Class<T> interfaceClass, T implementation) {
        return new WorkRPCRegister<T>(type, interfaceClass, implementation);
    }

    public static <T> WorkRPCRegister<T> wrap(Class<T> interfaceClass, T implementation) {
        return new WorkRPCRegister<T>(null, interfaceClass, implementation);
    }

    public WorkRPCType getType() {
        return type;
    }

    public Class<T> getInterfaceClass() {
        return interfaceClass;
    }

    public T getImplementation() {
        return implementation;
    }
}
