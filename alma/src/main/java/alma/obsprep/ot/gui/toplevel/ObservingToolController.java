package alma.obsprep.ot.gui.toplevel;

/**
 * The running program's controller: it gives access to the top-level view of the program.
 */
public final class ObservingToolController {

    /**
     * One view for the whole program, made when this class is loaded.
     */
    private static final OTGui OT_GUI = new OTGui();

    private ObservingToolController() {
    }

    public static OTGui getOTGui() {
        return OT_GUI;
    }
}
