/*
 * Outcome codes for service operations, each with a detail type; OK and SCAN_ERROR report fixed
 * types, the rest whatever was last set.
 */
package com.torrofen.printservice;

public enum Result {

    OK, CANCEL, DISCOVER_ERROR, PRINTING_ERROR, SETUP_ERROR, SCAN_ERROR, LICENSE_ERROR;

    private ResultType type = ResultType.EMPTY;

    public void setType(ResultType type ) {
        this.type = type;
    }

    public ResultType getType(){
        switch (this) {
            case OK:
                return ResultType.OK;
            case SCAN_ERROR :
                return ResultType.ERROR_SCANNING;
        }
        return type;
    }

}
