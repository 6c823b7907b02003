/*
 * Models a freight order together with the server's numeric status codes. parse flattens a JSON
 * order into strings, a creation DateTime, an invoice number array, one shipment OrderPoint and
 * one destination OrderPoint. Each point is built from a contact, a date and country, region and
 * city objects. writeToParcel and the private Parcel constructor pass the order between
 * components, writing each array after its length, so a null array and an empty one both come back
 * empty. printLog writes a parsed order to the debug log field by field.
 */
package com.s2b.roadsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.s2b.roadsdk.L;
import com.s2b.roadsdk.RoadUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {

    /**
     * Numeric status ids; 3 and 11 have no constant. Order.statusId keeps the server's id as a
     * string, so it must be converted before it is compared with these values.
     */
    public static class STATUS {
        public static final int EDITED = 1;

        public static final int AVAILABLE_FOR_IMP = 2;

        public static final int SEARCH_CARRIER = 4;
        public static final int WAITING_CARRIER_CONFIRM = 5;
        public static final int CONFIRM_CARRIER = 6;

        public static final int WAITING_DRIVER_CONFIRM = 7;
        public static final int CONFIRM_DRIVER = 8;

        public static final int MOVE_TO_START_SHIPMENT = 9;
        public static final int WAITING_START_SHIPMENT = 10;
        public static final int START_SHIPMENT = 12;
        public static final int MOVE_TO_DESTINATION = 13;
        public static final int WAITING_START_DESTINATION = 14;
        public static final int START_DESTINATION = 15;
        public static final int ORDER_COMPLETE = 16;

        /**
         * These arrays are hand-written subsets. ARRAY_ALL_AVAILABLE runs from
         * WAITING_DRIVER_CONFIRM (7) through ORDER_COMPLETE (16), and ARRAY_ALL lists every
         * constant above. A new status constant has to be added to them by hand.
         */
        public static final int[] ARRAY_ALL_AVAILABLE = {7, 8, 9, 10, 12, 13, 14, 15, 16};

        public static final int[] ARRAY_ALL = {1, 2, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16};

    }

    public String id;
    public String orderPrice;
    public String weight;
    /**
     * These come from the nested status object and both stay null when that object is absent.
     */
    public String statusId;
    public String statusName;
    public String carbodyType;
    public String carbodyTypeId;
    public String orderNum;
    public String name;
    public String description;
    public DateTime createDateTime;
    public String capacityTypeId;
    public String capacityTypeName;
    public String capacityTypeValue;
    /**
     * After parse this is null when the JSON has no invoiceNum array. After a parcel round trip it
     * is an empty array instead.
     */
    public String[] invoiceNum;
    /**
     * parse fills each of these point arrays with exactly one element.
     */
    public OrderPoint[] shipmentOrderPoints;
    public OrderPoint[] destinationOrderPoints;

    public Order() {
    }

    /**
     * Returns null for a null object. Every nested object is optional: a missing status,
     * carbodyType or capacityType leaves its fields null. Top-level strings fall back to empty
     * through optString.
     */
    public static Order parse(JSONObject object) throws JSONException {
        if (object == null) return null;

        Order order = new Order();
        order.id = object.optString("id");
        order.orderPrice = object.optString("orderPrice");
        order.weight = object.optString("weight");
        //status
        {
            JSONObject jsonStatus = object.optJSONObject("status");
            if (jsonStatus != null) {
                order.statusId = jsonStatus.optString("id");
                order.statusName = jsonStatus.optString("name");
            }
        }
        //carbody
        {
            JSONObject jsonCarbodyType = object.optJSONObject("carbodyType");
            if (jsonCarbodyType != null) {
                order.carbodyType = jsonCarbodyType.optString("name");
                order.carbodyTypeId = jsonCarbodyType.optString("id");
            }
        }
        order.orderNum = object.optString("orderNum");
        order.name = object.optString("name");
        order.description = object.optString("description");
        //create date
        {
            JSONObject dateTime = object.optJSONObject("createDatetime");
            order.createDateTime = DateTime.parse(dateTime);
        }
        //capacity
        {
            JSONObject jsonCapacityType = object.optJSONObject("capacityType");
            if (jsonCapacityType != null) {
                order.capacityTypeId = jsonCapacityType.optString("id");
                order.capacityTypeName = jsonCapacityType.optString("name");
                order.capacityTypeValue = jsonCapacityType.optString("value");
            }
        }
        //invoices
        JSONArray invoiceNums = object.optJSONArray("invoiceNum");
        // The array is sized before the loop. If getString fails midway, the exception is only
        // printed and the later slots stay null.
        if (invoiceNums != null) {
            try {
                order.invoiceNum = new String[invoiceNums.length()];
                for (int index = 0; index < invoiceNums.length(); index++) {
                    order.invoiceNum[index] = invoiceNums.getString(index);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //shipment
        {
            // The result of Contact.parse is dereferenced just below, so the shipment contact must
            // come back non-null for parse to finish.
            OrderPoint orderPoint = new OrderPoint();
            orderPoint.contact = Contact.parse(object.optJSONObject("shipmentContact"));
            orderPoint.dateTime = DateTime.parse(object.optJSONObject("shipmentDatetime"));

            // The point's address text and coordinates are copied from the contact. The location
            // names and ids come separately from the shp-prefixed top-level objects.
            orderPoint.address = new Address();
            orderPoint.address.address = orderPoint.contact.address;
            orderPoint.address.latitude = orderPoint.contact.latitude;
            orderPoint.address.longitude = orderPoint.contact.longitude;

            {
                JSONObject shpCountry = object.optJSONObject("shpCountry");
                if (shpCountry != null) {
                    orderPoint.address.country = shpCountry.optString("name");
                    orderPoint.address.countryId = shpCountry.optString("id");
                }

                JSONObject shpRegion = object.optJSONObject("shpRegion");
                if (shpRegion != null) {
                    orderPoint.address.region = shpRegion.optString("name");
                    orderPoint.address.regionId = shpRegion.optString("id");
                }

                JSONObject shpCity = object.optJSONObject("shpCity");
                if (shpCity != null) {
                    orderPoint.address.city = shpCity.optString("name");
                    orderPoint.address.cityId = shpCity.optString("id");
                }

            }

            // A one-element array; this method never reads the shipment side as a list.
            order.shipmentOrderPoints = new OrderPoint[]{orderPoint};
        }
        //destination
        {
            // Built the same way as the shipment point, using the destination contact, the
            // destination date and the dst-prefixed location objects.
            OrderPoint orderPoint = new OrderPoint();
            orderPoint.contact = Contact.parse(object.optJSONObject("destinationContact"));
            orderPoint.dateTime = DateTime.parse(object.optJSONObject("destinationDatetime"));

            orderPoint.address = new Address();
            orderPoint.address.address = orderPoint.contact.address;
            orderPoint.address.latitude = orderPoint.contact.latitude;
            orderPoint.address.longitude = orderPoint.contact.longitude;

            {
                JSONObject destinationCountry = object.optJSONObject("dstCountry");
                if (destinationCountry != null) {
                    orderPoint.address.country = destinationCountry.optString("name");
                    orderPoint.address.countryId = destinationCountry.optString("id");
                }

                JSONObject destinationRegion = object.optJSONObject("dstRegion");
                if (destinationRegion != null) {
                    orderPoint.address.region = destinationRegion.optString("name");
                    orderPoint.address.regionId = destinationRegion.optString("id");
                }

                JSONObject destinationCity = object.optJSONObject("dstCity");
                if (destinationCity != null) {
                    orderPoint.address.city = destinationCity.optString("name");
                    orderPoint.address.cityId = destinationCity.optString("id");
                }
            }

            order.destinationOrderPoints = new OrderPoint[]{orderPoint};
        }
        return order;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order(Parcel) reads these values back by position in the same sequence. createDateTime goes
     * through writeParcelable, which can also record null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.orderPrice);
        dest.writeString(this.weight);
        dest.writeString(this.statusId);
        dest.writeString(this.statusName);
        dest.writeString(this.carbodyType);
        dest.writeString(this.carbodyTypeId);
        dest.writeString(this.orderNum);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeParcelable(this.createDateTime, flags);
        dest.writeString(this.capacityTypeId);
        dest.writeString(this.capacityTypeName);
        dest.writeString(this.capacityTypeValue);


        // Each array is written as its count, followed by the array only when the count is
        // non-zero. For example {"A1","B2"} writes 2 and then the string array, while null or
        // empty writes just 0. The reader uses the count to decide whether anything follows.
        int invoiceNumSize = invoiceNum != null ? invoiceNum.length : 0;
        dest.writeInt(invoiceNumSize);
        if (invoiceNumSize != 0) {
            dest.writeStringArray(this.invoiceNum);
        }


        int shipmentOrderPointsSize = shipmentOrderPoints != null ? shipmentOrderPoints.length : 0;
        dest.writeInt(shipmentOrderPointsSize);
        if (shipmentOrderPointsSize != 0) {
            dest.writeTypedArray(this.shipmentOrderPoints, flags);
        }


        int destinationOrderPointsSize = destinationOrderPoints != null ? destinationOrderPoints.length : 0;
        dest.writeInt(destinationOrderPointsSize);
        if (destinationOrderPointsSize != 0) {
            dest.writeTypedArray(this.destinationOrderPoints, flags);
        }

    }

    /**
     * Mirrors writeToParcel step for step and is reached only through CREATOR.
     */
    private Order(Parcel in) {
        this.id = in.readString();
        this.orderPrice = in.readString();
        this.weight = in.readString();
        this.statusId = in.readString();
        this.statusName = in.readString();
        this.carbodyType = in.readString();
        this.carbodyTypeId = in.readString();
        this.orderNum = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.createDateTime = in.readParcelable(DateTime.class.getClassLoader());

        this.capacityTypeId = in.readString();
        this.capacityTypeName = in.readString();
        this.capacityTypeValue = in.readString();


        // The count sizes the array, and readStringArray fills it in place, which needs the length
        // recorded with the array to match. On the writing side both come from the same array. A
        // count of 0 yields an empty array, never null.
        this.invoiceNum = new String[in.readInt()];
        if (invoiceNum.length != 0) {
            in.readStringArray(invoiceNum);
        }


        // This array of the written size only feeds the non-zero check. createTypedArray then
        // replaces it with the array it reads.
        this.shipmentOrderPoints = new OrderPoint[in.readInt()];
        if (shipmentOrderPoints.length != 0) {
            shipmentOrderPoints = in.createTypedArray(OrderPoint.CREATOR);
        }


        this.destinationOrderPoints = new OrderPoint[in.readInt()];
        if (destinationOrderPoints.length != 0) {
            destinationOrderPoints = in.createTypedArray(OrderPoint.CREATOR);
        }

    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };



    /**
     * Writes each field on its own debug line, prefixed with "* " and the tag. The creation time
     * is logged raw and also formatted in UTC with the pattern below.
     */
    public static void printLog(String TAG, Order order){
        L.d("* " + TAG + " -----------------------");
        L.d("* " + TAG + " id: " + order.id);
        L.d("* " + TAG + " name: " + order.name);
        L.d("* " + TAG + " description: " + order.description);
        L.d("* " + TAG + " orderNum: " + order.orderNum);
        L.d("* " + TAG + " orderPrice: " + order.orderPrice);
        L.d("* " + TAG + " statusId: " + order.statusId);
        L.d("* " + TAG + " statusName: " + order.statusName);
        L.d("* " + TAG + " weight: " + order.weight);
        L.d("* " + TAG + " carbodyType: " + order.carbodyType);
        L.d("* " + TAG + " capacityTypeId: " + order.capacityTypeId);
        L.d("* " + TAG + " capacityTypeName: " + order.capacityTypeName);
        L.d("* " + TAG + " capacityTypeValue: " + order.capacityTypeValue);
        if( order.createDateTime != null ){
            L.d("* " + TAG + " createDateTime.id: " + order.createDateTime.id );
            L.d("* " + TAG + " createDateTime.date: " + order.createDateTime.date );
            L.d("* " + TAG + " createDateTime.dateMillis: " + order.createDateTime.dateMillis );
            L.d("* " + TAG + " createDateTime.date format: " + RoadUtils.formatDateToString( order.createDateTime.dateMillis , new SimpleDateFormat("dd.MM.yyyy HH:mm ss:SS"), TimeZone.getTimeZone("UTC")) );
            L.d("* " + TAG + " createDateTime.timezone: " + order.createDateTime.timezone );
            L.d("* " + TAG + " createDateTime.timezoneType: " + order.createDateTime.timezoneType );
        }else{
            L.d("* " + TAG + " createDateTime is null ");
        }

        if(order.invoiceNum != null && order.invoiceNum.length > 0) {
            for(String im: order.invoiceNum)
                L.d("* " + TAG + " invoiceNum: " + im);
        }else{
            L.d("* " + TAG + " capacitySize is null ");
        }

        // Only the first point of each array is logged. Its address and dateTime are dereferenced
        // without a check, so both must be set.
        if(order.shipmentOrderPoints != null && order.shipmentOrderPoints.length > 0){
            OrderPoint shpPoint = order.shipmentOrderPoints[0];

            L.d("* " + TAG + " shpPoint.address.addressText " + shpPoint.address.addressText());
            L.d("* " + TAG + " shpPoint.address.latitude " + shpPoint.address.latitude);
            L.d("* " + TAG + " shpPoint.address.longitude " + shpPoint.address.longitude);

            L.d("* " + TAG + " shpPoint.dateTime.date " + shpPoint.dateTime.date);
            L.d("* " + TAG + " shpPoint.dateTime.timezone " + shpPoint.dateTime.timezone);
            L.d("* " + TAG + " shpPoint.dateTime.timezoneType " + shpPoint.dateTime.timezoneType);
            L.d("* " + TAG + " shpPoint.dateTime.dateMillis " + shpPoint.dateTime.dateMillis);
        }

        if(order.destinationOrderPoints != null && order.destinationOrderPoints.length > 0){
            OrderPoint dstPoint = order.destinationOrderPoints[0];

            L.d("* " + TAG + " dstPoint.address.addressText " + dstPoint.address.addressText());
            L.d("* " + TAG + " dstPoint.address.latitude " + dstPoint.address.latitude);
            L.d("* " + TAG + " dstPoint.address.longitude " + dstPoint.address.longitude);

            L.d("* " + TAG + " dstPoint.dateTime.date " + dstPoint.dateTime.date);
            L.d("* " + TAG + " dstPoint.dateTime.timezone " + dstPoint.dateTime.timezone);
            L.d("* " + TAG + " dstPoint.dateTime.timezoneType " + dstPoint.dateTime.timezoneType);
            L.d("* " + TAG + " dstPoint.dateTime.dateMillis " + dstPoint.dateTime.dateMillis);
        }

        L.d("* " + TAG + " orderPrice: " + order.orderPrice);

        L.d("* " + TAG + " -----------------------");

    }
}
