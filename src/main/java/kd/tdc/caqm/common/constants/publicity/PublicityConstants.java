/*
 * An interface in the publicity constants package that declares no members.
 */
package kd.tdc.caqm.common.constants.publicity;

public interface PublicityConstants {
}
