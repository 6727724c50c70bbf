/*
 * STAND-IN. The captcha library served on Maven Central (simplecaptcha) has no
 * image servlet: this one builds a nl.captcha.Captcha, keeps it in the session
 * under Captcha.NAME for DataManage.saveWithoutLogin, and writes its PNG.
 */
package nl.captcha.servlet;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

public class SimpleCaptchaServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Captcha captcha = new Captcha.Builder(200, 50).addText().addBorder().build();
        req.getSession().setAttribute(Captcha.NAME, captcha);
        resp.setContentType("image/png");
        resp.setHeader("Cache-Control", "no-cache");
        ImageIO.write(captcha.getImage(), "png", resp.getOutputStream());
    }

}
