package n5.library.protocol.message;

/**
 * The messages exchanged with the N5 printer service; the id is the Message.what. UNKNOWN stands
 * for an id that no command has.
 */
public enum Command {
    /**
     * Ids must stay unique, because fromId returns the first command whose id matches.
     */
    UNKNOWN(0),
    SERVICE_ID(1),
    PLATFORM_AVAILABLE(2),
    MICROCONTROLLER_IDS(3),
    DOCKED_STATUS(4),
    KEYMAP_ID(5),
    PRINT_GET_TEMP(6),
    PRINT_GET_STATUS(7),
    PRINT_DATA(8),
    PRINT_OP_EOJ(9),
    PRINT_OP_CANCEL(10),
    PRINT_OP_RESET(11),
    PRINT_OP_RESET_ELAPSED(12),
    PRINT_SET_CONTRAST(13),
    PRINT_SEEK(14),
    PRINT_GRAPHIC(15);

    private final int id;

    Command(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * This is a linear search over the values. An id that no command has gives UNKNOWN, so callers
     * never get null.
     */
    public static Command fromId(int id) {
        for (Command command : values()) {
            if (command.id == id) {
                return command;
            }
        }
        return UNKNOWN;
    }
}
