package app.selvitia;

import android.content.Context;

/**
 * Base of the domain configuration: keeps the context it was made with (none for the static
 * DomainConfig).
 */
public class Config {

	protected final Context context;

	protected Config(Context context) {
		this.context = context;
	}
}
