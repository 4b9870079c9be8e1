package com.renvivex.swstclient.quiz.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivex.easiair.client.R;

/**
 * Race: the button opens when the display starts the race; the first students to press it are
 * the ones the display lists back.
 */
public class RaceQuizController extends QuizModeController {

    private TextView stateView;
    private View raceButton;

    public RaceQuizController(Activity activity) {
        super(activity);
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = LayoutInflater.from(activity).inflate(R.layout.quiz_race, parent, false);
        stateView = (TextView) view.findViewById(R.id.quiz_race_state);
        raceButton = view.findViewById(R.id.quiz_race_button);
        raceButton.setOnClickListener(v -> {
            raceButton.setEnabled(false);
            stateView.setText(R.string.quiz_race_sent);
            // The sender's id is the answer; a race has no answer text.
            submitAnswer(0, "");
        });
        return view;
    }

    @Override
    public void start() {
        raceButton.setEnabled(true);
        stateView.setText(R.string.quiz_race_started);
    }

    @Override
    public void setStudents(String[] students) {
        raceButton.setEnabled(false);
        stateView.setText(activity.getString(R.string.quiz_students, TextUtils.join(", ", students)));
    }
}
