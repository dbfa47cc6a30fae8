/*
 * Empty abstract base type with no state or behavior.
 */
package eu.talrelor.xmastree;

public abstract class BaseElement {
}
