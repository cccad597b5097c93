package com.peldavia.networkingrework.exception;

public class ControllerNotFoundException extends Exception {
    public ControllerNotFoundException(String msg) {
        super(msg);
    }
}
