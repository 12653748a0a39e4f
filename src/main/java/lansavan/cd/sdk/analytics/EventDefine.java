/*
 * Holds one analytics event or user-property change as a plain record: the kind of operation, its
 * name and its JSON value.
 */
package lansavan.cd.sdk.analytics;

import org.json.JSONObject;

public class EventDefine {
   /**
    * A normal event or one of three user property operations.
    */
   public enum EventType
   {
      EVENT_NORMAL,
      PROPERTY_SET,
      PROPERTY_ADD,
      PROPERTY_SETONCE,
   }

   public EventType CurEventType;
   public String CurEventName;
   public JSONObject CurEventValue;

   public EventDefine(EventType curEventType, String curEventName, JSONObject curEventValue) {
      CurEventType = curEventType;
      CurEventName = curEventName;
      CurEventValue = curEventValue;
   }
}
