/*
 * Plain record of one account's email, number, billing date and mobile bandwidth totals, all held
 * in public mutable fields.
 */
package gardarix.com.model;

public class Account {

	public String cert = Account.class.getSimpleName();
	public int id;
	public String email;
	public int billingDate;
	public String ocsNumber;
	public long totalMobileBw;
	public long mobilebw;
	public long timeSetBillingDate;
}
