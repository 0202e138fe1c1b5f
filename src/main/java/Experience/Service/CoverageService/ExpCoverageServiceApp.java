/*
 * Starts the level-and-timeline coverage service as a standalone process. main reads the optional
 * "-dir" and "-maxDim" switches into static settings and then calls InitAndStart. The base class
 * later calls GetServant, which uses those settings to build the implementation and its servant,
 * and uses GetServiceID for the name.
 */
package Experience.Service.CoverageService;

import Experience.Corba.Services.CoverageService.CoverageServiceCapabilities;
import Experience.Corba.Services.CoverageService.CoverageServiceException;
import Experience.Lib.API.CommandLineParameters;
import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Services.CoverageService.ExpCoverageImpl;
import Experience.Lib.Services.SingleACR4Service;
import Experience.Lib.Util.O;

import java.io.File;

import org.omg.PortableServer.Servant;

public class ExpCoverageServiceApp extends SingleACR4Service {
    private static final String MAX_DIM_QUALIFIER = "-maxDim";
    private static final String DIR_PAR_QUALIFIER = "-dir";
    /**
     * The default base directory, the working directory, is kept when "-dir" is missing or cannot
     * be read.
     */
    private static String m_sBaseDir = ".";
    /**
     * This value is used when "-maxDim" is missing or is not a valid int.
     */
    private static int m_iMaxDim = 104857600;

    public static void main(String[] args) {
        CommandLineParameters oPars = new CommandLineParameters(args);
        if (oPars.Contains(DIR_PAR_QUALIFIER)) {
            try {
                m_sBaseDir = oPars.GetParameterAsString(DIR_PAR_QUALIFIER);
            } catch (ExpException oExp) {
                O.log(oExp);
            }
        }
        if (oPars.Contains(MAX_DIM_QUALIFIER)) {
            try {
                String s = oPars.GetParameterAsString(MAX_DIM_QUALIFIER);
                m_iMaxDim = Integer.parseInt(s);
            } catch (Exception e) {
                O.log(e);
            }
        }
        O.log("SETTINGS: baseDir=" + m_sBaseDir + " - maxDim=" + m_iMaxDim);
        ExpCoverageServiceApp oApp = new ExpCoverageServiceApp();
        // The full argument array is passed on, including the switches already consumed above.
        oApp.InitAndStart(args);
    }

    @Override
    protected Servant GetServant() throws ExpException {
        try {
            O.log("COSTRUISCO SERVENTE");
            // Settings must already be final here, because GetServant reads the statics set in
            // main. A CoverageServiceException is rewrapped with only its message.
            ExpCoverageImpl oImpl = new ExpCoverageImpl(new File(m_sBaseDir), new CoverageServiceCapabilities(m_iMaxDim, ""));
            ExpCoverageService oService = new ExpCoverageService(oImpl);
            O.log("FATTO");
            return oService;
        } catch (CoverageServiceException e) {
            O.log(e);
            throw new ExpException(e.getMessage());
        }
    }

    @Override
    protected String GetServiceID() {
        O.log("SERVICE ID: ExpCoverage");
        return "ExpCoverage";
    }
}
