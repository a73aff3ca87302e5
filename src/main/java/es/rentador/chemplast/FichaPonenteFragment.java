package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.Contacto;

/**
 * Speaker card: photo, name, company, position and notes, with the speaker's conferences below.
 */
public class FichaPonenteFragment extends Fragment {
	private Contacto contacto;

	public static FichaPonenteFragment newInstance(Contacto contacto) {
		FichaPonenteFragment f = new FichaPonenteFragment();
		f.contacto = contacto;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ficha_ponente, container, false);
		ImageView foto = (ImageView) view.findViewById(R.id.imgFichaPonenteFoto);
		if (contacto.TieneFoto)
			new ImageLoader(getActivity()).displayImage(Config.WS_CONTACTO_FOTO + "?idc=" + contacto.IdContacto + "&l=" + Config.SIZE_IMAGENES, foto);
		else
			foto.setImageResource(Config.ID_ICONO_NO_IMAGE);
		((TextView) view.findViewById(R.id.lblFichaPonenteNombre)).setText(contacto.NombreCompleto);
		((TextView) view.findViewById(R.id.lblFichaPonenteEmpresa)).setText(contacto.Empresa2);
		((TextView) view.findViewById(R.id.lblFichaPonenteCargo)).setText(contacto.Cargo);
		((TextView) view.findViewById(R.id.lblFichaPonenteNotas)).setText(contacto.Notas);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.fichaPonenteConferenciasContainer, ConferenciasFragment.porContacto(contacto.IdContacto))
				.commit();
	}
}
