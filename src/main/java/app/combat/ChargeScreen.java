package app.combat;

/**
 * Frame recarga de poder.
 */
public final class ChargeScreen extends Actor {

	//es recarga o bonus?
	public int stage;

	//Constructor.
	public ChargeScreen( int type, SoundPlayer frames ) {
		super( type, frames );
	}

	//acelerar recarga.
	public final void chargePower() {

		switch( view ) {

			//recarga de poder.
			case 20:
			//fin - acelerar
			if( isFinished() ) {
				finish();
				return;
			}
			break;

			//Frame bonus.
			case 21:
			//fin.
			if( mode == 1 ) {
				//fin de pantalla.
				if( isFinished() ) {
					engine.endScreen( screenId );
					return;
				}
				// Mode 1 never reaches the pickup check.
				break;
			}
			//el jugador toma la recarga: +4 de poder, maximo 10.
			if( collidesWith( engine.getPlayer(), 0 ) && engine.getPlayer().power != 0 ) {
				setState( 1 );
				engine.getPlayer().power += 4;
				GameMIDlet.playEffect( 6, 1, 160 );
				// Example: power 8 plus 4 gives 12, which is clamped to 10.
				if( engine.getPlayer().power > 10 )
				engine.getPlayer().power = 10;
			}
			break;

			default:
			break;

		} //fin - switch view.
	}
}
