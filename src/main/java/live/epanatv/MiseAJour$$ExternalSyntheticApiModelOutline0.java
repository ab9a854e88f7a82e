/*
 * Empty final class with no fields, constructors or methods.
 */
package live.epanatv;

public final class MiseAJour$$ExternalSyntheticApiModelOutline0 {}
