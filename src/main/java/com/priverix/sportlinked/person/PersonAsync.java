/*
 * Sends person and member requests to the backend in the same way as OfficialPortalAsync. Each
 * method starts a thread, builds a Navajo document there and passes it with the listener, a union
 * id and a service path to Async.genericRequest, then returns at once. Requests about a given
 * person carry an Input message holding its PersonId. The user-level queries send an empty
 * document, and MyTransfersFragment calls getTransfers with its current user.
 */
package com.priverix.sportlinked.person;

import android.content.Context;
import android.graphics.Bitmap;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.types.Binary;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.HasUnionId;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PersonalData;
import com.priverix.sportlinked.model.User;

import java.io.ByteArrayOutputStream;

public class PersonAsync extends Async {

    /**
     * Loads the user's personal data. The document is empty, so the request depends only on the
     * user's union id and the service path.
     */
    public static void getPersonalDataForUser(final Context context, final User user, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Async.genericRequest(context, input, listener, user.getUnionId(), "memberportal/external/member/ProcessQueryPerson");
            }
        };
        thread.start();
    }

    /**
     * The whole request body comes from PersonalData.toMessage, which is added as the document's
     * only message.
     */
    public static void updatePersonalDataForUser(final Context context, final User user, final PersonalData personalData, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                input.addMessage(personalData.toMessage(factory, input));
                Async.genericRequest(context, input, listener, user.getUnionId(), "memberportal/external/member/ProcessUpdatePerson");
            }
        };
        thread.start();
    }

    /**
     * Uploads a new photo for the person. The bitmap is compressed on the worker thread rather
     * than the caller's, and it is sent as a binary Photo property next to the PersonId.
     */
    public static void updatePhotoForPerson(final Context context, final Person person, final Bitmap bitmap, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMessage = factory.createMessage(input, "Input");
                inputMessage.addProperty(factory.createProperty(input, "PersonId", "string", person.getPersonId(), 10, "", "out"));
                // The property starts with no value and receives the image bytes once the bitmap
                // is encoded.
                Property photoProp = factory.createProperty(input, "Photo", "binary", null, 10, "", "out");
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Encodes the bitmap as JPEG at quality 85 out of 100 into memory. The encoded
                // image is then copied out whole with toByteArray.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
                photoProp.setValue(new Binary(byteArrayOutputStream.toByteArray()));
                inputMessage.addProperty(photoProp);
                input.addMessage(inputMessage);
                Async.genericRequest(context, input, listener, person.getUnionId(), "memberportal/external/image/ProcessUpsertPersonImage");
            }
        };
        thread.start();
    }

    /**
     * Looks up an address from a zip code and a country code. Null is passed as the union id,
     * since neither argument carries one.
     */
    public static void addressFromZipCode(final Context context, final String countryCode, final String zipCode, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMsg = factory.createMessage(input, "Input");
                inputMsg.addProperty(factory.createProperty(input, "ZipCode", "string", zipCode, 10, "", "out"));
                inputMsg.addProperty(factory.createProperty(input, "CountryCode", "string", countryCode, 10, "", "out"));
                input.addMessage(inputMsg);
                Async.genericRequest(context, input, listener, null, "memberportal/external/member/ProcessQueryAddressFromZipCode");
            }
        };
        thread.start();
    }

    /**
     * Loads competition data for the person, sent under the person's union id.
     */
    public static void getCompetitionDataForPerson(final Context context, final Person person, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMessage = factory.createMessage(input, "Input");
                inputMessage.addProperty(factory.createProperty(input, "PersonId", "string", person.getPersonId(), 10, "", "out"));
                input.addMessage(inputMessage);
                Async.genericRequest(context, input, listener, person.getUnionId(), "memberportal/external/competition/ProcessQueryCompetitionDataForUser");
            }
        };
        thread.start();
    }

    /**
     * Fetches the person's contact data. The request matches getCompetitionDataForPerson except
     * for its service path.
     */
    public static void getContactData(final Context context, final Person person, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMessage = factory.createMessage(input, "Input");
                inputMessage.addProperty(factory.createProperty(input, "PersonId", "string", person.getPersonId(), 10, "", "out"));
                input.addMessage(inputMessage);
                Async.genericRequest(context, input, listener, person.getUnionId(), "memberportal/external/member/ProcessQueryContactData");
            }
        };
        thread.start();
    }

    /**
     * Fetches the person's digital pass. It is built the same way, with only PersonId in Input.
     */
    public static void getDigitalPass(final Context context, final Person person, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMessage = factory.createMessage(input, "Input");
                inputMessage.addProperty(factory.createProperty(input, "PersonId", "string", person.getPersonId(), 10, "", "out"));
                input.addMessage(inputMessage);
                Async.genericRequest(context, input, listener, person.getUnionId(), "memberportal/external/member/ProcessQueryDigitalPass");
            }
        };
        thread.start();
    }

    /**
     * Takes any HasUnionId rather than a Person because only the union id is used; the document
     * itself is empty.
     */
    public static void getTransfers(final Context context, final HasUnionId unionHolder, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Async.genericRequest(context, input, listener, unionHolder.getUnionId(), "memberportal/external/member/transfer/ProcessQueryTransfers");
            }
        };
        thread.start();
    }
}
