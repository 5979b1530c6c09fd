/*
 * Lists Q.850 cause codes, each with its numeric code and a readable description, and maps a
 * number back to its constant. The codes are not contiguous, so a constant's ordinal differs from
 * its code: NORMAL_CLEARING is the seventh constant, ordinal 6, but number() returns 16. Code that
 * stores or sends causes must use number(), not ordinal(). Numbers missing from the list, such as
 * 4 or 5, have no constant and map to null.
 */
package se.valtatix.topclient;

/**
 * Q.850 Cause codes
 *
 */
public enum Cause {


    /**
     * Code 0 is a catch-all for an unknown reason, but valueOf only returns it for the number 0,
     * never as a fallback.
     */
    UNKNOWN                                    ( 0, "Unknown reason" ),
    UNALLOCATED                                ( 1, "Unallocated number" ),
    NO_ROUTE_TRANSIT_NET                       ( 2, "No route to specified transit net" ),
    NO_ROUTE_DESTINATION                       ( 3, "No route to destination" ),
    CHANNEL_UNACCEPTABLE                       ( 6, "Channel unacceptable" ),
    CALL_AWARDED_DELIVERED                     ( 7, "Call awarded and being delivered in an established channel" ),
    NORMAL_CLEARING                            (16, "Normal call clearing" ),
    USER_BUSY                                  (17, "User busy" ),
    NO_USER_RESPONSE                           (18, "No user responding" ),
    NO_ANSWER                                  (19, "User alerting no answer" ),
    CALL_REJECTED                              (21, "Call rejected" ),
    NUMBER_CHANGED                             (22, "Number changed" ),
    NON_SELECTED_CLEARING                      (26, "Non-selected user clearing" ),
    DESTINATION_OUT_OF_ORDER                   (27, "Destination out of order" ),
    INVALID_NUMBER_FORMAT                      (28, "Invalid number format(incomplete number)" ),
    FACILITY_REJECTED                          (29, "Facility rejected" ),
    RESPONSE_TO_STATUS_ENQUIRY                 (30, "Response to STATUS ENQUIRY" ),
    NORMAL_UNSPECIFIED                         (31, "Normal, unspecified" ),
    NORMAL_CIRCUIT_CONGESTION                  (34, "No circuit/channel available" ),
    NETWORK_OUT_OF_ORDER                       (38, "Network out of order" ),
    TEMPORARY_FAILURE                          (41, "Temporary failure" ),
    SWITCH_CONGESTION                          (42, "Switching equipment congestion" ),
    ACCESS_INFO_DISCARDED                      (43, "Access information discarded" ),
    REQUESTED_CHAN_UNAVAIL                     (44, "Requested circuit/channel not available" ),
    PRE_EMPTED                                 (45, "Destination pre empted" ),
    FACILITY_NOT_SUBSCRIBED                    (50, "Facility not subscribed" ),
    OUTGOING_CALL_BARRED                       (52, "Outgoing call barred" ),
    INCOMING_CALL_BARRED                       (54, "Incoming call barred" ),
    BEARERCAPABILITY_NOTAUTH                   (57, "Bearer capability not authorized" ),
    BEARERCAPABILITY_NOTAVAIL                  (58, "Bearer capability not presently available" ),
    BEARERCAPABILITY_NOTIMPLEMENTED            (65, "Bearer capability not implemented" ),
    CHANNEL_NOT_IMPLEMENTED                    (66, "Channel type not implemented" ),
    FACILITY_NOT_IMPLEMENTED                   (69, "Requested facility not implemented" ),
    INVALID_CALL_REFERENCE                     (81, "Invalid call reference value" ),
    INCOMPATIBLE_DESTINATION                   (88, "Incompatible destination" ),
    INVALID_MESSAGE_UNSPECIFIED                (95, "Invalid message, unspecified" ),
    MANDATORY_IE_MISSING                       (96, "Mandatory information element is missing" ),
    MESSAGE_TYPE_NONEXIST                      (97, "Message type non-existant or not implemented" ),
    WRONG_MESSAGE                              (98, "Message not compatible with call state or message type non-existent or not implemented" ),
    IE_NONEXIST                                (99, "Information element non-existant or not implemented" ),
    INVALID_IE_CONTENTS                       (100, "Invalid information element contents" ),
    WRONG_CALL_STATE                          (101, "Message not compatible with call state" ),
    RECOVERY_ON_TIMER                         (102, "Recovery on timer expiry" ),
    PROTOCOL_ERROR                            (111, "Protocol error, unspecified" ),
    INTERWORKING                              (127, "Interworking, unspecified");

    
    /**
     * The numeric code sent or received in messages; the declared order of the constants plays no
     * part in it.
     */
    final private int causenumber;
    final private String causename;
	
	Cause(int causecode, String description) {
		this.causenumber = causecode;
		this.causename = description;
	}
    
	public int number() {
		return causenumber;
	}
	
	public String description() {
		return causename;
	}
	
	/**
	 * Linear search over all constants; valueOf(17) returns USER_BUSY, while valueOf(5) or any
	 * negative number returns null, so callers must check for null. This overload takes an int and
	 * sits beside the enum's built-in valueOf(String).
	 */
	public static Cause valueOf(int causenumber) {
		for (Cause c : values()) {
			if(c.causenumber == causenumber) {
				return c;
			}
		}
		// Null rather than UNKNOWN, so an unlisted code can be told apart from a real code 0.
		return null;  
	}
	
}
