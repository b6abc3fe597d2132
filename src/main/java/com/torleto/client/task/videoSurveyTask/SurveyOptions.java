package com.torleto.client.task.videoSurveyTask;

/**
 * A survey task as stored in dtable1_9 (JSON): its title and content.
 */
public class SurveyOptions {
    public String title;
    public String content;
}
