package app.autofill;

/** The account fields found on one screen. A type with no field is null. */
public final class AccountFields {
    public final AccountField username;
    public final AccountField email;
    public final AccountField phone;
    public final AccountField password;

    /**
     * The argument order matches FieldType's ordinals, which findAccountFields relies on when it
     * builds this.
     */
    public AccountFields(AccountField username, AccountField email, AccountField phone, AccountField password) {
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.password = password;
    }
}
