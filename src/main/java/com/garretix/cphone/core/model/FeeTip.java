package com.garretix.cphone.core.model;

/** A fee notice shown once the stream's cost passes threshold. */
public class FeeTip {
    public int threshold;
    public String message;
}
