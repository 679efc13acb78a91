/*
 * Two constants; Sex does not implement IEnum, so carries no code or value.
 */
package shz.enums;

//性别
public enum Sex {
    MALE, FEMALE
}
