/*
 * Groups event classes as static nested types. Most are empty markers identified only by their
 * type, while TabPin, RefreshApply and TicketDetailRefresh carry a pin flag, an int type or a
 * ticket id.
 */
package cn.raltalin.skp.message;

public class MessageEvents {


    public static class LogoutEvent {

    }

    public static class TabPin {
        private boolean pin;

        public boolean isPin() {
            return pin;
        }

        public void setPin(boolean pin) {
            this.pin = pin;
        }

        public TabPin(boolean pin) {
            this.pin = pin;
        }
    }

    public static class RefreshApply {
        /**
         * Package-private, so code in the same package can read it directly as well as through the
         * getter.
         */
        int type;

        public RefreshApply(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    public static class RefreshRepository {

    }

    public static class RefreshEquipmentList {

    }

    public static class TicketListRefresh {

    }

    public static class SwitchToDoingTab {

    }

    public static class TicketDetailRefresh {

        /**
         * Stays false when the object is built with the one-argument constructor.
         */
        private boolean isBorn = false;
        private String ticketID;

        public TicketDetailRefresh(String ticketID) {
            this.ticketID = ticketID;
        }

        public TicketDetailRefresh(String ticketID, boolean isBorn) {
            this.ticketID = ticketID;
            this.isBorn = isBorn;
        }

        public boolean isBorn() {
            return isBorn;
        }

        public String getTicketID() {
            return ticketID;
        }

        public void setTicketID(String ticketID) {
            this.ticketID = ticketID;
        }
    }


}
