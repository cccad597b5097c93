package com.peldavia.model.entities;

import android.widget.Button;

/**
 * One hour button of the weekly timer screen with its status (0 on, 1 off, 2 reduced).
 */
public class TimeButton {
    private Button button;
    private int status;
    private String day;

    public TimeButton(Button button, int status) {
        this.button = button;
        this.status = status;
    }

    public Button getButton() {
        return button;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDay(String day) {
        this.day = day;
    }
}
