/*
 * Holds the property key names carried by two kinds of audio event, dispatch and transcript, each
 * with its own event id. Many AD and AT keys share the same string, for example both conversation
 * id constants equal conversationId. Code that reads a property by its string therefore finds it
 * in either event kind. Some keys exist in only one group: rulePhrase and audioDispatchName belong
 * only to dispatch events, and sourceFile belongs only to transcript events.
 */
package com.alvitra.slex.audio;

/**
 * Utility class for constants of Audio Rule Event.
 *
 */
public class AudioDispatchEventConstants {

	// Audio Dispatch Filter
	public static final String AD_EVENT_ID   = "event.audio.Dispatch";

	// Audio Dispatch Filter Event Constants
    public static final String AD_NAME_PROPERTY                  = "audioDispatchName";
    /**
     * The dispatch type key has a different string from the transcript type key,
     * audioTranscriptType.
     */
    public static final String AD_TYPE_PROPERTY                  = "audioDispatchType";
    public static final String AD_CONVERSATION_ID_PROPERTY       = "conversationId";
    public static final String AD_SERVICE_NAME_PROPERTY          = "serviceName";
    public static final String AD_TRANSCRIPT_FILE_PROPERTY       = "transcriptFile";
    public static final String AD_TRANSCRIPT_WORDS_PROPERTY      = "transcriptWords";
    public static final String AD_TRANSCRIPT_SIZE_PROPERTY       = "transcriptSize";
    public static final String AD_BITRATE_PROPERTY               = "bitRate";
    public static final String AD_USER_NAME_PROPERTY         	 = "userName";

    /**
     * The start time comes in two keys, a plain one and a UTC one.
     */
    public static final String AD_AUDIO_STARTED_AT               = "audioStartedAt";
    public static final String AD_AUDIO_STARTED_AT_UTC           = "audioStartedAtUtc";
    public static final String AD_AUDIO_DURATION_SECONDS         = "audioDurationSeconds";
    public static final String AD_TRANSCRIPT_DURATION_SECONDS    = "transcriptDurationSeconds";
    public static final String AD_RULE_PHRASE                    = "rulePhrase";
    
	// Audio Transcript
	public static final String AT_EVENT_ID   = "event.audio.Transcript";

	// Audio Transcript Event Constants
    public static final String AT_TYPE_PROPERTY                  = "audioTranscriptType";
    /**
     * This string is the same as AD_CONVERSATION_ID_PROPERTY, so the two constants can be used in
     * place of each other.
     */
    public static final String AT_CONVERSATION_ID_PROPERTY       = "conversationId";
    public static final String AT_SERVICE_NAME_PROPERTY          = "serviceName";
    /**
     * No dispatch key matches this one.
     */
    public static final String AT_SOURCE_FILE_PROPERTY           = "sourceFile";
    public static final String AT_TRANSCRIPT_FILE_PROPERTY       = "transcriptFile";
    public static final String AT_TRANSCRIPT_WORDS_PROPERTY      = "transcriptWords";
    public static final String AT_TRANSCRIPT_SIZE_PROPERTY       = "transcriptSize";
    public static final String AT_BITRATE_PROPERTY               = "bitRate";
    public static final String AT_USER_NAME_PROPERTY         	 = "userName";

    /**
     * These four keys hold the same strings as their AD_ counterparts.
     */
    public static final String AT_AUDIO_STARTED_AT               = "audioStartedAt";
    public static final String AT_AUDIO_STARTED_AT_UTC           = "audioStartedAtUtc";
    public static final String AT_AUDIO_DURATION_SECONDS         = "audioDurationSeconds";
    public static final String AT_TRANSCRIPT_DURATION_SECONDS    = "transcriptDurationSeconds";

}
