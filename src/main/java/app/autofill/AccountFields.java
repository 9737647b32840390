package app.autofill;

/** The account fields found on one screen. A type with no field is null. */
public final class AccountFields {
    public final y1.f_2 username;
    public final y1.f_2 email;
    public final y1.f_2 phone;
    public final y1.f_2 password;

    public AccountFields(y1.f_2 username, y1.f_2 email, y1.f_2 phone, y1.f_2 password) {
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.password = password;
    }
}
