package app.model;

/**
 * Error details that the camera SDK hands to EventRecord.onError.
 */
public class EventInfo
{
}
