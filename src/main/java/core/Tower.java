/*
 * Describes one cell tower as generic numeric slots plus a radio standard and an optional
 * neighbour list. The inner GSM, UMTS, LTE and CDMA classes are views that map standard-specific
 * names onto the same shared fields; for example, LAC, TAC and NID all read and write area.
 * Callers pick a view with AsGSM, AsUMTS, AsLTE or AsCDMA and set or read values through it.
 * getId, serializeToString and deserializeFromString work on the tower itself.
 */
package core;

import java.util.List;

public class Tower {
    /**
     * Marks unit as unset; choosing the GSM or CDMA view resets unit to this value.
     */
    public static final int EMPTY_VALUE = -1;

    public static enum STANDARD {GSM, UMTS, LTE, CDMA}

    /**
     * Set directly by callers. Within this class only getId reads it, and the serialized string
     * leaves it out.
     */
    public STANDARD standard = STANDARD.GSM;
    private int mcc;
    private int net;
    private int area;
    private int cell;
    //psc for umts, pci for lte
    private int unit = EMPTY_VALUE;
    public List<Tower> Neighbors = null;

    public Tower() {
    }

    public Tower(String value) {
        deserializeFromString(value);
    }

    /**
     * Lets the inner view classes reach the outer fields by a short name; it refers to the same
     * object as Tower.this.
     */
    private Tower self = this;

    public class GSM {
        //mobile country code
        public int getMCC() {
            return self.mcc;
        }

        public void setMCC(int mcc) {
            self.mcc = mcc;
        }

        //mobile network code
        public int getMNC() {
            return self.net;
        }

        public void setMNC(int mnc) {
            self.net = mnc;
        }

        //location area code
        public int getLAC() {
            return self.area;
        }

        public void setLAC(int lac) {
            self.area = lac;
        }

        //cell locatoin id
        public int getCID() {
            return self.cell;
        }

        public void setCID(int cid) {
            self.cell = cid;
        }
    }

    public class UMTS {
        public int getMCC() {
            return self.mcc;
        }

        public void setMCC(int mcc) {
            self.mcc = mcc;
        }

        public int getMNC() {
            return self.net;
        }

        public void setMNC(int mnc) {
            self.net = mnc;
        }

        public int getLAC() {
            return self.area;
        }

        public void setLAC(int lac) {
            self.area = lac;
        }

        public int getLCID() {
            return self.cell;
        }

        public void setLCID(int lcid) {
            self.cell = lcid;
        }

        //cell locatoin id
        public static final int MASK_GSM_CID = 0x0000FFFF;

        /**
         * Keeps the low 16 bits of the cell value, e.g. cell 0x0012ABCD gives CID 0xABCD, that is
         * 43981.
         */
        public int getCID() {
            return self.cell & MASK_GSM_CID;
        }

        //radio network controller id
        public int getRNC() {
            // Keeps the bits above the low 16, e.g. 0x0012ABCD gives RNC 0x12, that is 18. The
            // shift is signed, so a negative cell gives a negative RNC.
            return (self.cell >> 16);
        }

        //primary scrambling code
        public int getPSC() {
            return self.unit;
        }

        public void setPSC(int psc) {
            self.unit = psc;
        }
    }

    public class LTE {
        public int getMCC() {
            return self.mcc;
        }

        public void setMCC(int mcc) {
            self.mcc = mcc;
        }

        public int getMNC() {
            return self.net;
        }

        public void setMNC(int mnc) {
            self.net = mnc;
        }

        public int getTAC() {
            return self.area;
        }

        public void setTAC(int tac) {
            self.area = tac;
        }

        public int getCID() {
            return self.cell;
        }

        public void setCID(int cid) {
            self.cell = cid;
        }

        //physical cell id
        public int getPCI() {
            return self.unit;
        }

        public void setPCI(int pci) {
            self.unit = pci;
        }
    }

    public class CDMA {
        public int getMCC() {
            return self.mcc;
        }

        public void setMCC(int mcc) {
            self.mcc = mcc;
        }

        //system id
        public int getSID() {
            return self.net;
        }

        public void setSID(int sid) {
            self.net = sid;
        }

        public int getNID() {
            return self.area;
        }

        public void setNID(int nid) {
            self.area = nid;
        }

        public int getBID() {
            return self.cell;
        }

        public void setBID(int bid) {
            self.cell = bid;
        }
    }

    public GSM AsGSM() {
        // The GSM view has no unit accessor, so choosing it clears unit to EMPTY_VALUE; AsUMTS and
        // AsLTE leave unit untouched.
        unit = EMPTY_VALUE;
        return new GSM();
    }

    public UMTS AsUMTS() {
        return new UMTS();
    }

    public LTE AsLTE() {
        return new LTE();
    }

    public CDMA AsCDMA() {
        unit = EMPTY_VALUE;
        return new CDMA();
    }

    public String getId() {
        // Combines standard, cell and area, e.g. LTE with cell 12345 and area 678 gives
        // "LTE-12345-678". mcc, net and unit are left out, so towers differing only in those share
        // an id.
        return String.format("%s-%d-%d", standard, cell, area);
    }

    public String serializeToString() {
        StringSerializer sz = new StringSerializer();
        sz.beginSerialize();
        sz.set("mcc", mcc);
        sz.set("net", net);
        sz.set("area", area);
        sz.set("cell", cell);
        sz.set("unit", unit);
        // Stored under the generic field names, so a string written through any view reads back as
        // the same numbers; on reading, missing keys become 0, unit included.
        return sz.endSerialize();
    }

    public void deserializeFromString(String value) {
        StringSerializer sz = new StringSerializer();
        sz.beginDeserialize(value);
        mcc = sz.getInt("mcc");
        net = sz.getInt("net");
        area = sz.getInt("area");
        cell = sz.getInt("cell");
        unit = sz.getInt("unit");
        sz.endDeserialize();
    }
}
