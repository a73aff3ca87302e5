package es.rentador.chemplast;

/**
 * E-mail and code that AssociateAccreditationDialog sends to validate an accreditation.
 */
public class AssociationRequest {
	public String email;
	public String rentadorCode;
}
