/*
 * Passed to EyeController.setEye by the LEFT_EYE and RIGHT_EYE commands.
 */
package telviro;

public enum Eye {
    LEFT, RIGHT
}
