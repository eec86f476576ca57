package tw.com.beltetia.mycardsdk;

// Settings and order values of the connection to the payment service
public class Connection
{
	public boolean 					showDebugger 		= false;
	public boolean 					isTestServer 		= false;

	/**
	 * Order values start as empty strings, never null, until the game sets them.
	 */
	public String 					CP_TxID 			= "";
	public String 					Game_ID 			= "";
	public String 					Realm_ID 			= "";
	public String 					Realm_Name 			= "";
	public String 					Character_ID 		= "";
	public String 					Character_Name 		= "";
	public String 					CompanySecurityKey 	= "";
}
