package objects;

/**
 * The person who filled out the questionnaire: name and e-mail as entered, a type worked out from
 * the answers, and the sign-up campaign that follows from the type. No answer asks for gender.
 */
public class User {

	private String name;
	private String email;
	private String gender = "";
	private String type = "";
	private String campaign = "";

	public User(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public User(String name, String email, String gender, String type) {
		this(name, email);
		this.gender = gender;
		this.type = type;
	}

	/**
	 * One type for each path through the questionnaire: answer 1 to 3 of question 1, then answer
	 * 1 to 4 of question 2 after answer 1 and 0 otherwise, so "11" to "14", "20" and "30".
	 */
	public void determineType(int q1, int q2) {
		type = "" + q1 + q2;
	}

	public void determineCampaignFromType() {
		campaign = "chakra" + type;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public String getType() {
		return type;
	}

	public String getCampaign() {
		return campaign;
	}
}
