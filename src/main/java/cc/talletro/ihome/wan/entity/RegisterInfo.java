/*
 * Declares no fields or methods and holds no data.
 */
package cc.talletro.ihome.wan.entity;

public class RegisterInfo {
}
