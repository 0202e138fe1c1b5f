package Experience.Lib.Services;

import Experience.Lib.Exceptions.ExpException;
import Experience.Lib.Util.O;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Avvio di un servizio CORBA: il servente e' pubblicato nel Naming Service con l'id del servizio.
 */
public abstract class SingleACR4Service
{
	protected abstract Servant GetServant() throws ExpException;

	protected abstract String GetServiceID();

	/**
	 * Inizializza l'ORB con gli argomenti del programma, pubblica il servente e resta in ascolto.
	 */
	public void InitAndStart(String[] args)
	{
		try
		{
			ORB oOrb = ORB.init(args, null);
			POA oRootPOA = POAHelper.narrow(oOrb.resolve_initial_references("RootPOA"));
			// Activated before publishing, so requests that arrive right after rebind are
			// dispatched.
			oRootPOA.the_POAManager().activate();
			org.omg.CORBA.Object oRef = oRootPOA.servant_to_reference(GetServant());
			NamingContextExt oNaming = NamingContextExtHelper.narrow(oOrb.resolve_initial_references("NameService"));
			String sServiceID = GetServiceID();
			// rebind replaces an existing binding with the same name, so a restarted service takes
			// over its entry instead of failing.
			oNaming.rebind(oNaming.to_name(sServiceID), oRef);
			O.log("SERVIZIO " + sServiceID + " PUBBLICATO");
			// Blocks until the ORB shuts down.
			oOrb.run();
		}
		catch (Exception e)
		{
			// Failures are only logged, and the method returns normally.
			O.log(e);
		}
	}
}
