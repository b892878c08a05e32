package com.quademex.tripshow.media;

/**
 * Audio recorder type. RecordActivity declares a field of it and records with MediaRecorder
 * itself, so it has no members.
 */
public class AudioRecorder {
}
