/*
 * Stand-in for ksoap2's SoapPrimitive, which no registry here serves. MainActivity only declares a
 * field of this type and calls none of its members, so the class is empty.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
}
