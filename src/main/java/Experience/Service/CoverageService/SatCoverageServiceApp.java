/*
 * Starts the satellite coverage service as a standalone process, taking the settings file from the
 * optional "-settings" switch or a default name. main records the file name and calls
 * InitAndStart, and the base class then uses GetServant to build the servant and GetServiceID for
 * its name.
 */
package Experience.Service.CoverageService;

import Experience.Lib.API.CommandLineParameters;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Services.SingleACR4Service;
import Experience.Lib.Util.O;

import org.omg.PortableServer.Servant;

public class SatCoverageServiceApp extends SingleACR4Service {
    private static final String SETTINGS_PAR_QUALIFIER = "-settings";
    /**
     * The default name is resolved against the working directory and is kept if the switch value
     * cannot be read.
     */
    private static String m_sSettingsFileName = "SatCoverageSettings.xml";

    public static void main(String[] args) {
        CommandLineParameters oPars = new CommandLineParameters(args);
        if (oPars.Contains(SETTINGS_PAR_QUALIFIER)) {
            try {
                m_sSettingsFileName = oPars.GetParameterAsString(SETTINGS_PAR_QUALIFIER);
            } catch (ExpException oExp) {
                O.log(oExp);
            }
        }
        O.log("SETTINGS: " + m_sSettingsFileName);
        SatCoverageServiceApp oApp = new SatCoverageServiceApp();
        oApp.InitAndStart(args);
    }

    @Override
    protected Servant GetServant() throws ExpException {
        O.log("COSTRUISCO SERVENTE");
        // This cannot fail on a bad settings file because SatCoverageService logs the error and
        // stays unconfigured. The problem appears only when remote calls are made.
        SatCoverageService satCoverageService = new SatCoverageService(m_sSettingsFileName);
        O.log("FATTO");
        return satCoverageService;
    }

    @Override
    protected String GetServiceID() {
        O.log("SERVICE ID: SatCoverage");
        return "SatCoverage";
    }
}
