package co.lorbemex.android;

/**
 * Ujet status type
 */
public enum UjetStatus {
    /**
     * Hasn't started yet or Ujet is not running.
     */
    None,

    /**
     * In chat activity.
     */
    InChat,

    /**
     * In voice call activity
     */
    InVoiceCall,

    /**
     * In action only call.
     */
    InActionOnlyCall,

    /**
     * In PSTN( Public switched telephone network) call activity.
     */
    InPstnCall
}
