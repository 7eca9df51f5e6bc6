package alma.valuetypes;

import lombok.NonNull;

/**
 * A sensitivity as the user asks for it in a science goal.
 */
public class UserSensitivity extends Sensitivity {

    /**
     * Package-private, so code outside alma.valuetypes builds one through createUserSensitivity.
     */
    UserSensitivity(double content, @NonNull String unit) {
        super(content, unit);
    }

    public static UserSensitivity createUserSensitivity(double content, @NonNull String unit) {
        return new UserSensitivity(content, unit);
    }
}
