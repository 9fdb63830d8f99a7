package application;

/**
 * One row of the users table. The columns read it through PropertyValueFactory, so the getters
 * carry the column names. The given String objects are kept as they are.
 */
public class User {

	private String id;
	private String name;
	private String number;
	private String valid;
	private String outputs;
	private String notifications;

	public User(String id, String name, String number, String valid, String outputs, String notifications) {
		this.id = id;
		this.name = name;
		this.number = number;
		this.valid = valid;
		this.outputs = outputs;
		this.notifications = notifications;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getOutputs() {
		return outputs;
	}

	public void setOutputs(String outputs) {
		this.outputs = outputs;
	}

	public String getNotifications() {
		return notifications;
	}

	public void setNotifications(String notifications) {
		this.notifications = notifications;
	}
}
