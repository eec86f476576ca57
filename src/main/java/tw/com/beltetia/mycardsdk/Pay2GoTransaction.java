/*
 * Holds a payment transaction's game id, sequence, source game id and sign string, copied
 * unchanged from the constructor into package-visible fields.
 */
package tw.com.beltetia.mycardsdk;

public class Pay2GoTransaction {
	String MyGameID;
	String Pay2go_Seq;
	String From_GameID;
	
	String signstring;
	 
	public Pay2GoTransaction(
							String MyGameID,
							String Pay2go_Seq, 
							String From_GameID,
							String signstring
							) {
		
		this.MyGameID = MyGameID;
		this.Pay2go_Seq = Pay2go_Seq;
		this.From_GameID = From_GameID;

		this.signstring = signstring;

	}
	
}
