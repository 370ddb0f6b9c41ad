package f.e.d.y.e;

/**
 * Encodes carriage return, '*', '>', space, digits and upper-case letters,
 * three values to a triplet.
 * <p/>
 * Values:
 * - <cr>: 0
 * - *:    1
 * - >:    2
 * - <sp>: 3
 * - 0-9:  4 - 13
 * - A-Z:  14 - 39
 */
final class n extends c_2 {

    // Encodes triplets until the look-ahead picks another mode, then finishes.
    @Override
    public void a(h_2 state) {
        // Collects encoded values; characters reach the symbol only as complete triplets, written
        // by g.
        StringBuilder buffer = new StringBuilder();
        while (state.i()) {
            char c = state.c();
            state.f_4++;

            c(c, buffer);

            // A mode change is checked only after each full triplet, so a switch never splits a
            // triplet.
            if (buffer.length() % 3 == 0) {
                g(state, buffer);

                int newMode = j_2.n(state.d(), state.f_4, e());
                if (newMode != e()) {
                    // Leaves this mode at a triplet boundary; anything left in buffer is handled
                    // by f below.
                    state.o(0);
                    break;
                }
            }
        }

        f(state, buffer);
    }

    // Appends the value of one character; any other character goes to j_2.e.
    @Override
    int c(char c, StringBuilder sb) {
        switch (c) {
            case 13:
                c = 0;
                break;

            case 32:
                c = 3;
                break;

            case 42:
                c = 1;
                sb.append(c);
                return 1;

            case 62:
                c = 2;
                break;

            default:
                if (c >= 48 && c <= 57) {
                    // Digits map to 4-13, e.g. '7' (55) gives 55 - 48 + 4 = 11; 'C' (67) below
                    // gives 67 - 65 + 14 = 16.
                    c = (char) (c - 48 + 4);
                } else if (c >= 65 && c <= 90) {
                    c = (char) (c - 65 + 14);
                } else {
                    j_2.e(c);
                    return 1;
                }
        }

        sb.append(c);
        return 1;
    }

    // Mode number of this encoder.
    @Override
    public int e() {
        return 3;
    }

    @Override
    void f(h_2 state, StringBuilder buffer) {
        state.p();

        int symbolCapacity = state.g().a() - state.a();
        int remainingCharacters = buffer.length();

        // Push back the characters that were not written
        state.f_4 -= remainingCharacters;

        if (state.f() > 1 || symbolCapacity > 1 ||
                state.f() != symbolCapacity) {
            state.r('\u00fe');
        }

        if (state.e() < 0) {
            state.o(0);
        }
    }
}
