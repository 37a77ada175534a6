/*
 * Outcome flag carried in the platform's answer envelope.
 */
package kr.soltadex.starter.model;

public enum Status {
    SUCCESS, FAILED
}
