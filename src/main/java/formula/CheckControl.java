/*
 * Evaluates a set of statistical spreadsheet functions on an operand stack and holds the numeric
 * routines behind them. Each instance pairs a function id, passed to FunctionBase, with a variant
 * byte. evaluate and evaluateChecked switch on that byte, read operands from stack[sp] upward,
 * range-check them, and usually overwrite stack[sp] with the result or an error code. Distribution
 * results come from three cores (regularizedBeta, the incomplete gamma pair, and gamma/logGamma),
 * and the quantile routines invert those cores by bracketed interpolation, bisection and Newton
 * steps. Accumulator objects for range-based tests are created on first use and kept on the
 * evaluator in pairK, pairI, statK and statL; statK is shared by two branches.
 */
package formula;

public class CheckControl extends FunctionBase {

/**
 * Picks the switch branch. The same number means different computations in evaluate and
 * evaluateChecked, so the variant together with the method that is called decides the function.
 */
byte variant;

CheckControl() {
    // Pairs each function id with the branch index its switch uses, each with protectedFlag 4128.
    // The ids are not in ascending order (variant 19 takes 0x14c), so only the variant, not the
    // id, decides the branch. This constructor does not store the instances it creates.
    new CheckControl( (short)0x111, (byte) 0).protectedFlag = 4128;
    new CheckControl( (short)0x116, (byte) 1).protectedFlag = 4128;
    new CheckControl( (short)0x112, (byte) 2).protectedFlag = 4128;
    new CheckControl( (short)0x113, (byte) 3).protectedFlag = 4128;
    new CheckControl( (short)0x118, (byte) 4).protectedFlag = 4128;
    new CheckControl( (short)0x119, (byte) 5).protectedFlag = 4128;
    new CheckControl( (short)0x11a, (byte) 6).protectedFlag = 4128;
    new CheckControl( (short)0x11e, (byte) 7).protectedFlag = 4128;
    new CheckControl( (short)0x11f, (byte) 8).protectedFlag = 4128;
    new CheckControl( (short)0x121, (byte) 9).protectedFlag = 4128;
    new CheckControl( (short)0x122, (byte)10).protectedFlag = 4128;
    new CheckControl( (short)0x123, (byte)11).protectedFlag = 4128;
    new CheckControl( (short)0x125, (byte)12).protectedFlag = 4128;
    new CheckControl( (short)0x126, (byte)13).protectedFlag = 4128;
    new CheckControl( (short)0x127, (byte)14).protectedFlag = 4128;
    new CheckControl( (short)0x128, (byte)15).protectedFlag = 4128;
    new CheckControl( (short)0x129, (byte)16).protectedFlag = 4128;
    new CheckControl( (short)0x12c, (byte)17).protectedFlag = 4128;
    new CheckControl( (short)0x12d, (byte)18).protectedFlag = 4128;
    new CheckControl( (short)0x14c, (byte)19).protectedFlag = 4128;
    new CheckControl( (short)0x12e, (byte)20).protectedFlag = 4128;
    new CheckControl( (short)0x11b, (byte)21).protectedFlag = 4128;
    new CheckControl( (short)0x11c, (byte)22).protectedFlag = 4128;
    new CheckControl( (short)0x132, (byte)23).protectedFlag = 4128;
    new CheckControl( (short)0x136, (byte)24).protectedFlag = 4128;
    new CheckControl( (short)0x13c, (byte)25).protectedFlag = 4128;
    new CheckControl( (short)0x10f, (byte)26).protectedFlag = 4128;
    new CheckControl( (short)0x114, (byte)27).protectedFlag = 4128;
    new CheckControl( (short)0x12b, (byte)28).protectedFlag = 4128;
    new CheckControl( (short)0x115, (byte)29).protectedFlag = 4128;
    new CheckControl( (short)0x124, (byte)30).protectedFlag = 4128;
    
    // These reuse variants 0 to 2. Under evaluateChecked those numbers mean BETADIST, BETAINV and
    // ZTEST; under evaluate they mean BINOMDIST, CRITBINOM and CHIDIST.
    new CheckControl( (short)0x10e, (byte) 0).protectedFlag = 4128;
    new CheckControl( (short)0x110, (byte) 1).protectedFlag = 4128;
    new CheckControl( (short)0x144, (byte) 2).protectedFlag = 4128;
}

/**
 * Hands the id to FunctionBase and keeps the variant that later selects the switch case.
 */
CheckControl(short id, byte var) {
    super(id);
    variant = var;
}

/**
 * Returns the cumulative binomial probability P(X ≤ m) for n trials with success chance p. m == n
 * gives 1 outright and m == 0 gives (1−p)^n directly. Other m use the identity P(X ≤ m) =
 * I_{1−p}(n−m, m+1). Example: n=2, p=0.5, m=1 gives I_0.5(1,2) = 1 − 0.5² = 0.75.
 */
public static final double binomialTail(int m, int n, double p) {
    if (m == n) {
        return 1;
    }
    double tail = (double)(n - m);
    return (m == 0)
        ? Math.pow(1 - p, tail)
        : regularizedBeta(tail, m + 1, 1 - p);
}

/**
 * Inverts the regularized beta on the unit interval, then maps the quantile linearly onto [lo,
 * hi]. The mapping is skipped when the bounds are already 0 and 1. Example: a unit quantile of 0.5
 * with lo=10 and hi=20 becomes 15.
 */
public static final double betaQuantileScaled(double p, double alpha, double beta,
        double lo, double hi) {
    double q = inverseRegularizedBeta(alpha, beta, p);
    if (lo != 0 || hi != 1) {
        q = q * (hi - lo) + lo;
    }
    return q;
}

/**
 * Cumulative requests go to binomialTail. Otherwise the mass C(n,x)·p^x·(1−p)^(n−x) is built from
 * the log-gamma coefficient. Example: x=1, n=2, p=0.5 gives 2·0.5·0.5 = 0.5.
 */
public static final double binomialProbability(int x, int n, double p,
        boolean cumulative) {
    if (cumulative) {
        return binomialTail(x, n, p);
    }
    return binomialCoefficient(n, x) * Math.pow(p, x) * Math.pow(1 - p, n - x);
}

/**
 * Forms n!/(k!(n−k)!) as exp of log-gamma differences rather than by multiplying factorials, which
 * would exceed the double range for large n. The result is a double and can differ from the exact
 * integer by rounding. Example: n=5, k=2 gives exp(ln 120 − ln 2 − ln 6) ≈ 10.
 */
public static final double binomialCoefficient(int n, int k) {
    return Math.exp(logGamma(n + 1.0)
        - (logGamma(k + 1.0) + logGamma(n + 1.0 - k)));
}

// Smallest k whose binomial tail reaches the target probability.
public static final double binomialQuantile(int n, double p, double target) {
    // Keeps a bracket in which lo starts at −1 with cumulative value 0 and hi starts at n with
    // cumulative value 1. The search narrows the bracket until neighbouring indices straddle the
    // target. Example: n=2, p=0.5, target=0.5 tries k=1 (0.75, too high), then k=0 (0.25, too
    // low), and returns hi=1. After 100 rounds without a decision it returns NaN.
    int hi = n;
    int lo = -1;
    double fHi = 1.0;
    double fLo = 0.0;
    // Starting guess proportional to the target: n=10 with target 0.5 starts at k=5.
    int k = (int)(target * n);
    for (int iter = 0; iter < 100; iter++) {
        double fK = binomialTail(k, n, p);
        // The factor slightly below 1 treats a cumulative value that misses the target only by
        // rounding as reaching it. Such a k falls through to the final else and is returned.
        if (fK < 0.9999999999999951 * target) {
            // k sits just below hi, so hi is the smallest index known to reach the target.
            if (k >= hi - 1) {
                return hi;
            }
            // Secant-style jump toward hi by the fraction (target − fK)/(fHi − fK) of the
            // remaining distance, truncated to int.
            int next = (int)(k + (target - fK) / (fHi - fK) * (hi - k));
            lo = k;
            fLo = fK;
            // Forces progress of at least one when truncation leaves next at or below k.
            k = (k >= next) ? k + 1 : next;
        } else if (fK > target) {
            // k directly above lo means no smaller index reaches the target, so k is the answer.
            if (k <= lo + 1) {
                return k;
            }
            // Mirror of the upward jump, interpolating between k and lo with the lower bracket
            // value fLo.
            int next = (int)(k + (target - fK) / (fLo - fK) * (lo - k));
            hi = k;
            fHi = fK;
            // Keeps the next guess strictly above lo so the bracket never collapses past a known
            // failure.
            k = (next <= lo) ? lo + 1 : next;
        } else {
            return k;
        }
    }
    return Double.NaN;
}

/**
 * Dispatches on variant with operands at stack[sp], stack[sp+1] and so on. Each branch first has
 * the evaluator produce its operands, then range-checks them and calls setError(6) on the first
 * cell when a check fails. Otherwise it writes the computed number into that cell. Variants
 * without a case fall to default and change nothing.
 */
public final void evaluate(FormulaEvaluator ec, CellValue[] stack, int sp) {
    switch (variant) {
    case 0:
        // BINOMDIST
        {
            CellValue xCell = stack[sp];
            CellValue nCell = stack[sp + 1];
            CellValue pCell = stack[sp + 2];
            CellValue cumFlag = stack[sp + 3];
            // evaluateArgs covers the first three operands; the fourth is converted separately by
            // evaluateAsBoolean, and its number then selects cumulative or point mass. If either
            // step fails, propagateError is called over all four operands.
            if (ec.evaluateArgs(3, sp) && cumFlag.evaluateAsBoolean(ec)) {
                // x must lie in 0..n, n must fit in an int because both are truncated to int
                // below, and p must be a probability.
                if (xCell.number < 0
                        || xCell.number > nCell.number
                        || nCell.number > Integer.MAX_VALUE
                        || pCell.number < 0
                        || pCell.number > 1) {
                    xCell.setError((short) 6);
                    break;
                }
                // Truncation toward zero means x = 2.7 is treated as 2.
                xCell.number = binomialProbability((int)xCell.number,
                    (int)nCell.number, pCell.number, cumFlag.number != 0);
            } else {
                ec.propagateError(4, sp);
            }
            break;
        }
    case 1:
        // CRITBINOM
        {
            CellValue trialsCell = stack[sp];
            CellValue probCell = stack[sp + 1];
            CellValue alphaCell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                // The probability is restricted to the open interval (0,1) and the target to the
                // closed interval [0,1]. Trials must fit in an int for the cast below.
                if (trialsCell.number < 0
                        || trialsCell.number > Integer.MAX_VALUE
                        || probCell.number <= 0
                        || probCell.number >= 1
                        || alphaCell.number < 0
                        || alphaCell.number > 1) {
                    trialsCell.setError((short) 6);
                    break;
                }
                // Returns the smallest count whose cumulative probability reaches the target. The
                // argument order here is trials, probability, target; see binomialQuantile for the
                // search.
                trialsCell.number = binomialQuantile((int)trialsCell.number, probCell.number, alphaCell.number);
            }
            break;
        }
    case 2:
        // CHIDIST
        {
            CellValue chiCell = stack[sp];
            CellValue dfCell = stack[sp + 1];
            // Two-operand branches gate on compareAdjacent, not on evaluateArgs.
            if (ec.compareAdjacent(sp)) {
                if (chiCell.number < 0
                        || dfCell.number < 1
                        || dfCell.number >= 1E10) {
                    chiCell.setError((short) 6);
                    break;
                }
                double halfChi = chiCell.number / 2.0;
                // Degrees of freedom are truncated before halving, so df = 3.9 becomes 1.5.
                double halfDf = (long)dfCell.number / 2.0;
                // The upper regularized gamma Q(df/2, x/2) is the right-tail probability. Example:
                // x=2, df=2 gives Q(1,1) = e^−1 ≈ 0.368.
                chiCell.number = incompleteGammaUpper(halfDf, halfChi);
            }
            break;
        }
    case 3:
        // CHIINV
        {
            CellValue prob = stack[sp];
            CellValue df = stack[sp + 1];
            if (ec.compareAdjacent(sp)) {
                if (prob.number < 0
                        || prob.number > 1
                        || df.number < 1.0
                        || df.number >= 1E10) {
                    prob.setError((short) 6);
                    break;
                }
                // Truncates df the same way as the branch above.
                double halfDf = 0.5 * (long)df.number;
                // gammaQuantile inverts the upper gamma, so the right-tail probability goes in
                // unchanged, and doubling returns to the chi-square scale. Example: prob = e^−1
                // with df=2 solves Q(1,x) = e^−1 at x=1 and yields 2.
                prob.number = 2 * gammaQuantile(halfDf, prob.number);
            }
            break;
        }
    case 4:
        // EXPONDIST
        {
            CellValue xVal = stack[sp];
            CellValue lambdaCell = stack[sp + 1];
            CellValue cumFlag = stack[sp + 2];
            // Uses compareAdjacent for the two numeric operands and evaluateAsBoolean for the
            // flag. Failure propagates over three operands.
            if (ec.compareAdjacent(sp) && cumFlag.evaluateAsBoolean(ec)) {
                if (xVal.number < 0 || lambdaCell.number <= 0) {
                    xVal.setError((short) 6);
                    break;
                }
                // Example: x=1, lambda=2 with the flag set gives 1 − e^−2 ≈ 0.865; with the flag
                // clear it gives 2e^−2 ≈ 0.271.
                xVal.number = exponentialDistribution(xVal.number, lambdaCell.number, cumFlag.number != 0);
            } else {
                ec.propagateError(3, sp);
            }
            break;
        }
    case 5:
        // FDIST
        {
            CellValue xCell = stack[sp];
            CellValue df1Cell = stack[sp + 1];
            CellValue df2Cell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (xCell.number < 0
                        || df1Cell.number < 1
                        || df1Cell.number > 1E10
                        || df2Cell.number < 1
                        || df2Cell.number > 1E10) {
                    xCell.setError((short) 6);
                    break;
                }
                // Both degrees of freedom are truncated to long. fDistributionCdf returns the
                // right-tail probability P(F > x), not the lower cumulative.
                xCell.number = fDistributionCdf(xCell.number, (long)df1Cell.number, (long)df2Cell.number);
            }
            break;
        }
    case 6:
        // FINV
        {
            CellValue pCell = stack[sp];
            CellValue df1Cell = stack[sp + 1];
            CellValue df2Cell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (pCell.number < 0
                        || pCell.number > 1
                        || df1Cell.number < 1
                        || df1Cell.number > 1E10
                        || df2Cell.number < 1
                        || df2Cell.number > 1E10) {
                    pCell.setError((short) 6);
                    break;
                }
                // Takes a right-tail probability and returns the F value with that upper-tail
                // area.
                pCell.number = fDistributionInverse(pCell.number, (long)df1Cell.number, (long)df2Cell.number);
            }
            break;
        }
    case 7:
        // GAMMADIST
        {
            CellValue xCell = stack[sp];
            CellValue alphaCell = stack[sp + 1];
            CellValue betaCell = stack[sp + 2];
            CellValue cumFlag = stack[sp + 3];
            if (ec.evaluateArgs(3, sp) && cumFlag.evaluateAsBoolean(ec)) {
                if (xCell.number < 0 || alphaCell.number <= 0 || betaCell.number <= 0) {
                    xCell.setError((short) 6);
                    break;
                }
                // The cumulative path divides x by beta and evaluates the lower regularized gamma;
                // the density path works in logs.
                xCell.number = gammaDistribution(xCell.number, alphaCell.number, betaCell.number, cumFlag.number != 0);
            } else {
                ec.propagateError(4, sp);
            }
            break;
        }
    case 8:
        // GAMMAINV
        {
            CellValue pCell = stack[sp];
            CellValue alphaCell = stack[sp + 1];
            CellValue betaCell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (pCell.number < 0
                        || pCell.number > 1
                        || alphaCell.number <= 0
                        || betaCell.number <= 0) {
                    pCell.setError((short) 6);
                    break;
                }
                // gammaQuantile works in upper-tail terms, hence 1 − p, and on the unit-scale
                // gamma, hence the product with beta. Example: p = 1 − e^−1, alpha=1, beta=2
                // solves Q(1,x) = e^−1 at x=1 and gives 2.
                pCell.number = gammaQuantile(alphaCell.number, 1 - pCell.number) * betaCell.number;
            }
            break;
        }
    case 9:
        // HYPGEOMDIST
        {
            CellValue xCell = stack[sp];
            if (ec.evaluateArgs(4, sp)) {
                // All four operands are truncated to long: x successes in a draw of n1, with nPop
                // successes in a population of nTotal.
                long x = (long)xCell.number;
                long n1 = (long)stack[sp + 1].number;
                long nPop = (long)stack[sp + 2].number;
                long nTotal = (long)stack[sp + 3].number;
                // Rejects x below max(0, n1 − nTotal + nPop) or above min(n1, nPop), and draw or
                // success counts larger than the population.
                if (x < 0 || x > n1 || x > nPop || x < n1 - nTotal + nPop
                        || n1 > nTotal || nPop > nTotal) {
                    xCell.setError((short) 6);
                    break;
                }
                // Example: x=1, n1=2, nPop=2, nTotal=4 gives C(2,1)·C(2,1)/C(4,2) = 4/6 ≈ 0.667.
                xCell.number = hypergeometricProbability(x, n1, nPop, nTotal);
            }
            break;
        }
    case 10:
        // LOGNORMDIST
        {
            CellValue probCell = stack[sp];
            CellValue mean = stack[sp + 1];
            CellValue sd = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (probCell.number <= 0 || sd.number <= 0) {
                    probCell.setError((short) 6);
                    break;
                }
                // Standardizes ln x and evaluates the normal cumulative there. Example: x=1, mean
                // 0, sd 1 gives Φ(0) = 0.5.
                probCell.number = standardNormalCdf(
                    (Math.log(probCell.number) - mean.number) / sd.number);
            }
            break;
        }
    case 11:
        // LOGINV
        {
            CellValue probCell = stack[sp];
            CellValue mean = stack[sp + 1];
            CellValue sd = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (probCell.number < 0 || probCell.number > 1 || sd.number <= 0) {
                    probCell.setError((short) 6);
                    break;
                }
                // Maps p through the standard normal inverse, then scales, shifts and
                // exponentiates; p=0.5 with mean 0 gives e^0 = 1. At p = 0 or 1 the inverse
                // returns huge finite values, so the result becomes 0 or positive infinity.
                probCell.number = Math.exp(mean.number + sd.number * standardNormalInverse(probCell.number));
            }
            break;
        }
    case 12:
        // NORMDIST
        {
            CellValue xCell = stack[sp];
            CellValue meanCell = stack[sp + 1];
            CellValue sdCell = stack[sp + 2];
            CellValue cumFlag = stack[sp + 3];
            // Same two-step gate as the binomial branch: three numeric operands, then the flag.
            if (ec.evaluateArgs(3, sp) && cumFlag.evaluateAsBoolean(ec)) {
                if (sdCell.number <= 0) {
                    xCell.setError((short) 6);
                    break;
                }
                // The flag's number, not its truth test, selects cumulative (nonzero) or density
                // (zero).
                xCell.number = normalDistribution(xCell.number,
                    meanCell.number, sdCell.number, cumFlag.number != 0);
            } else {
                ec.propagateError(4, sp);
            }
            break;
        }
    case 13:
        // NORMSDIST
        {
            CellValue xCell = stack[sp];
            // Single-operand branches gate on calculate on that one cell.
            if (xCell.calculate(ec)) {
                // Example: x=0 returns exactly 0.5, because the central fit is odd in x.
                xCell.number = standardNormalCdf(xCell.number);
            }
            break;
        }
    case 14:
        // NORMINV
        {
            CellValue probCell = stack[sp];
            CellValue meanCell = stack[sp + 1];
            CellValue sdCell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (probCell.number < 0 || probCell.number > 1 || sdCell.number <= 0) {
                    probCell.setError((short) 6);
                    break;
                }
                // Example: p=0.975 gives roughly 1.96·sd + mean; p=0.5 gives the mean.
                probCell.number = standardNormalInverse(probCell.number) * sdCell.number
                    + meanCell.number;
            }
            break;
        }
    case 15:
        // NORMSINV
        {
            CellValue probCell = stack[sp];
            if (probCell.calculate(ec)) {
                // p=0 and p=1 pass the check and map to the huge finite values
                // standardNormalInverse returns.
                if (probCell.number < 0 || probCell.number > 1) {
                    probCell.setError((short) 6);
                    break;
                }
                probCell.number = standardNormalInverse(probCell.number);
            }
            break;
        }
    case 16:
        // STANDARDIZE
        {
            CellValue xCell = stack[sp];
            CellValue meanCell = stack[sp + 1];
            CellValue sdCell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (sdCell.number <= 0) {
                    xCell.setError((short) 6);
                    break;
                }
                // Example: x=12, mean 10, sd 2 gives 1.
                xCell.number = (xCell.number - meanCell.number) / sdCell.number;
            }
            break;
        }
    case 17:
        // POISSON
        {
            CellValue xCell = stack[sp];
            CellValue meanCell = stack[sp + 1];
            CellValue cumFlag = stack[sp + 2];
            if (ec.compareAdjacent(sp) && cumFlag.evaluateAsBoolean(ec)) {
                // x must fit in a long because it is truncated below. The mean may be 0.
                if (xCell.number < 0
                        || meanCell.number < 0
                        || xCell.number > Long.MAX_VALUE) {
                    xCell.setError((short) 6);
                    break;
                }
                // Truncation means x = 2.9 counts as 2.
                xCell.number = poissonDistribution((long)xCell.number,
                    meanCell.number, cumFlag.number != 0);
            } else {
                ec.propagateError(3, sp);
            }
            break;
        }
    case 18:
        // TDIST
        {
            CellValue xCell = stack[sp];
            if (ec.evaluateArgs(3, sp)) {
                // df and tails are truncated toward zero. tails multiplies the one-sided
                // probability, so 2 yields the two-sided value.
                long df = (long)stack[sp + 1].number;
                int tails = (int)stack[sp + 2].number;
                if (xCell.number < 0 || df < 1 || tails < 1 || tails > 2) {
                    xCell.setError((short) 6);
                    break;
                }
                // Caps df at ten million before tDistributionCdf, whose series loops run up to df.
                if (df > 10000000L) {
                    df = 10000000L;
                }
                // tDistributionCdf(df, −x) is the mass below −x, which equals the upper tail above
                // x. Example: df=1, x=1 gives 0.25 one-tailed and 0.5 two-tailed.
                xCell.number = tDistributionCdf(df, -xCell.number) * tails;
            }
            break;
        }
    case 19:
        // TINV
        {
            CellValue xCell = stack[sp];
            if (ec.compareAdjacent(sp)) {
                long df = (long)stack[sp + 1].number;
                if (xCell.number < 0 || xCell.number > 1 || df < 1) {
                    xCell.setError((short) 6);
                    break;
                }
                // Caps df at one hundred million.
                if (df > 100000000L) {
                    df = 100000000L;
                }
                // Halves the two-tailed probability, takes the lower quantile (negative below 0.5)
                // and negates it. Example: df=1, p=0.5 looks up the 0.25 quantile, about −1, and
                // returns about 1.
                xCell.number = -studentTQuantile(df, xCell.number / 2.0);
            }
            break;
        }
    case 20:
        // WEIBULL
        {
            CellValue xCell = stack[sp];
            CellValue alphaCell = stack[sp + 1];
            CellValue betaCell = stack[sp + 2];
            CellValue cumFlag = stack[sp + 3];
            if (ec.evaluateArgs(3, sp) && cumFlag.evaluateAsBoolean(ec)) {
                if (xCell.number < 0 || alphaCell.number <= 0 || betaCell.number <= 0) {
                    xCell.setError((short) 6);
                    break;
                }
                // Example: x equal to beta gives the cumulative 1 − e^−1 ≈ 0.632 for any alpha.
                xCell.number = weibullDistribution(xCell.number, alphaCell.number,
                    betaCell.number, cumFlag.number != 0);
            } else {
                ec.propagateError(4, sp);
            }
            break;
        }
    case 21:
        // FISHER
        {
            CellValue xCell = stack[sp];
            if (xCell.calculate(ec)) {
                // The transform takes the log of (1+x)/(1−x), so x must be strictly inside (−1,1).
                if (xCell.number <= -1 || xCell.number >= 1) {
                    xCell.setError((short) 6);
                    break;
                }
                // Example: x=0.5 gives 0.5·ln 3 ≈ 0.549; x=0 gives 0.
                xCell.number = 0.5 * Math.log((1.0 + xCell.number) / (1.0 - xCell.number));
            }
            break;
        }
    case 22:
        // FISHERINV
        {
            CellValue xCell = stack[sp];
            if (xCell.calculate(ec)) {
                // Inverse of the branch above: y=0.549 maps back to about 0.5.
                xCell.number = hyperbolicTangent(xCell.number);
            }
            break;
        }
    case 23:
        // CHITEST
        {
            // The accumulator is created once and then kept in ec.pairK, so later evaluations on
            // the same evaluator pass the same object to apply.
            ChiSquareAccumulator state = (ChiSquareAccumulator) ec.pairK;
            if (state == null) {
                state = new ChiSquareAccumulator();
                ec.pairK = state;
            }
            state.apply(ec, stack, sp);
            CellValue targetCell = stack[sp];
            // After apply, a first cell of type 4 ends the branch with the cell left as apply set
            // it.
            if (targetCell.type == 4) {
                break;
            }
            // An error recorded by the accumulator is copied onto the result cell; then the pair
            // count is checked.
            if (state.errorCode != 0) {
                targetCell.setError(state.errorCode);
                break;
            }
            if (state.pairCount <= 0) {
                targetCell.setError((short) 2);
                break;
            }
            // Degrees of freedom follow the first range's shape: (rows−1)(cols−1) for a true
            // table, otherwise one less than the length of the single row or column. Example: 3×2
            // gives 2; 1×5 gives 4.
            long dof = (state.firstRows > 1 && state.firstCols > 1)
                ? ((state.firstRows - 1) * (state.firstCols - 1))
                : ((state.firstRows == 1) ? (state.firstCols - 1) : (state.firstRows - 1));
            // A 1×1 range yields 0 and is rejected with code 7.
            if (dof < 1) {
                targetCell.setError((short) 7);
                break;
            }
            // Right-tail chi-square probability of the accumulated statistic, as in the variant 2
            // branch of evaluate.
            double chiP = incompleteGammaUpper(dof / 2.0, state.chi / 2.0);
            targetCell.type = 1;
            targetCell.number = chiP;
            break;
        }
    case 24:
        // FTEST
        {
            // The StdDevAccumulator3 lives in ec.statK and is shared with the variant 25 branch,
            // which stores the same type there.
            StdDevAccumulator3 sums1 = (StdDevAccumulator3) ec.statK;
            if (sums1 == null) {
                sums1 = new StdDevAccumulator3(true, true);
                ec.statK = sums1;
            }
            CellValue targetCell = stack[sp];
            CellValue arg2 = stack[sp + 1];
            // accumulateRange processes the first operand with sums1. The branch then reads
            // targetCell.number as that range's statistic and sums1.count as its size.
            ec.accumulateRange(sums1, 1, sp);
            if (targetCell.type == 4) {
                break;
            }
            // accumulateRange overwrites sums1, so the first range's count must be read before the second
            // range is loaded.
            int na1 = sums1.count;
            ec.accumulateRange(sums1, 1, sp + 1);
            // An error in the second operand is spread over both operands before leaving.
            if (arg2.type == 4) {
                ec.propagateError(2, sp);
                break;
            }
            int na2 = sums1.count;
            // Re-checks both cells after the second accumulation, because the first check came
            // before the second range was processed.
            if (targetCell.type == 4 || arg2.type == 4) {
                break;
            }
            double v1 = targetCell.number;
            double v2 = arg2.number;
            // A zero statistic on either side would make the ratio infinite or zero, so it is
            // rejected with code 2.
            if (v1 == 0 || v2 == 0) {
                targetCell.setError((short) 2);
                break;
            }
            double f;
            long df1;
            long df2;
            // The larger statistic goes in the numerator with its own count's degrees of freedom,
            // so f ≥ 1. Example: v1=4 over 5 values and v2=2 over 7 values gives f=2, df1=4,
            // df2=6.
            if (v1 > v2) {
                f = v1 / v2;
                df1 = na1 - 1;
                df2 = na2 - 1;
            } else {
                f = v2 / v1;
                df1 = na2 - 1;
                df2 = na1 - 1;
            }
            // Doubles the right tail for a two-sided result; values above 1 are folded back as 2 −
            // p.
            double p = 2 * fDistributionCdf(f, df1, df2);
            targetCell.type = 1;
            targetCell.number = p;
            if (targetCell.number > 1) {
                targetCell.number = 2 - targetCell.number;
            }
            break;
        }
    case 25:
        // TTEST
        {
            // Both accumulators are created on first use and kept on the evaluator: pairI for the
            // paired form and statK, shared with the variant 24 branch, for the two-sample forms.
            CorrelationAccumulator ts = (CorrelationAccumulator) ec.pairI;
            if (ts == null) {
                ts = new CorrelationAccumulator();
                ec.pairI = ts;
            }
            StdDevAccumulator3 cs = (StdDevAccumulator3) ec.statK;
            if (cs == null) {
                cs = new StdDevAccumulator3(true, true);
                ec.statK = cs;
            }
            CellValue p1Cell = stack[sp];
            CellValue p2Cell = stack[sp + 1];
            CellValue tailsCell = stack[sp + 2];
            CellValue simCell = stack[sp + 3];
            // tails and type are converted with evaluateAsInt before either range is read; a
            // failure propagates over all four operands.
            if (tailsCell.evaluateAsInt(ec) && simCell.evaluateAsInt(ec)) {
                long tails = (long)tailsCell.number;
                int simType = (int)simCell.number;
                // tails must be 1 or 2. The type picks the paired test (1), the pooled-variance
                // test (2) or the separate-variance test (3).
                if (tails != 1 && tails != 2 || simType < 1 || simType > 3) {
                    p1Cell.setError((short) 6);
                    break;
                }
                if (simType == 1) {
                    // ts then supplies pairCount and the sums of X, Y, their squares and XY used
                    // below.
                    ts.apply(ec, stack, sp);
                    if (p1Cell.type == 4) {
                        break;
                    }
                    // meanD2 is the sample covariance of the pairs. variance adds the two sample
                    // variances and subtracts twice that covariance, giving the variance of the
                    // differences.
                    double meanD2 = (ts.sumXY - ts.sumY * ts.sumX / ts.pairCount)
                        / (ts.pairCount - 1);
                    double variance = (ts.pairCount * ts.sumY2 - ts.sumY * ts.sumY)
                        / ((double)ts.pairCount * (ts.pairCount - 1))
                        + (ts.pairCount * ts.sumX2 - ts.sumX * ts.sumX)
                        / ((double)ts.pairCount * (ts.pairCount - 1))
                        - 2 * meanD2;
                    // Standard error of the mean difference. The t statistic is taken as an
                    // absolute value, so the tail call below is on the non-positive side.
                    double seD = Math.sqrt(variance / ts.pairCount);
                    double tStat1 = Math.abs((ts.sumY / ts.pairCount - ts.sumX / ts.pairCount) / seD);
                    // Pairs minus one, capped at ten million as in the variant 18 branch.
                    double df = (long)(ts.pairCount - 1);
                    if (df > 1E07) {
                        df = 1E07;
                    }
                    double prob = tDistributionCdf((long) df, -tStat1) * tails;
                    p1Cell.type = 1;
                    p1Cell.number = prob;
                } else {
                    // Each accumulateRange call overwrites cs, so the sum, sum of squares and
                    // count of the first range are copied out before the second range is loaded.
                    ec.accumulateRange(cs, 1, sp);
                    double sumX = cs.sum;
                    double sumSqX = cs.sumSquares;
                    int countX = cs.count;
                    ec.accumulateRange(cs, 1, sp + 1);
                    double sumY = cs.sum;
                    double sumSqY = cs.sumSquares;
                    int countY = cs.count;
                    if (p1Cell.type == 4 || p2Cell.type == 4) {
                        ec.propagateError(4, sp);
                        break;
                    }
                    if (simType == 2) {
                        double meanX = sumX / countX;
                        double meanY = sumY / countY;
                        // Pooled variance: the two sums of squared deviations over countX + countY
                        // − 2. Example: X={1,3}, Y={2,4} give 2 each, so pooled = 4/2 = 2, se =
                        // √(2·(½+½)) ≈ 1.414 and t ≈ 0.707 with 2 df.
                        double pooledVar = (sumSqX - sumX * sumX / countX
                            + (sumSqY - sumY * sumY / countY))
                            / (countX + countY - 2.0);
                        double seP = Math.sqrt(pooledVar * (1.0/countX + 1.0/countY));
                        double tStat2 = Math.abs((meanX - meanY) / seP);
                        double df2 = (long)(countX + countY - 2);
                        if (df2 > 1E07) {
                            df2 = 1E07;
                        }
                        double prob = tDistributionCdf((long) df2, -tStat2) * tails;
                        p1Cell.type = 1;
                        p1Cell.number = prob;
                    } else {
                        // Separate sample variances. Each of v1 and v2 is a variance divided by
                        // its own count.
                        double varX = (countX * sumSqX - sumX * sumX)
                            / ((double)countX * (countX - 1));
                        double varY = (countY * sumSqY - sumY * sumY)
                            / ((double)countY * (countY - 1));
                        double v1 = varX / countX;
                        double v2 = varY / countY;
                        double seWelch = v1 + v2;
                        double tWelch = Math.abs((sumX / countX - sumY / countY) / Math.sqrt(seWelch));
                        // Degrees of freedom from the two variance-over-count terms; the value
                        // stays fractional.
                        double welchDf = seWelch * seWelch
                            / (v1 * v1 / (countX - 1) + v2 * v2 / (countY - 1));
                        // tDistributionCdf takes a long df, so the fractional df is fed to
                        // regularizedBeta directly. This uses the identity that tDistributionCdf
                        // applies for t < −2: the tail is ½·I_{df/(df+t²)}(df/2, ½).
                        double prob = 0.5 * regularizedBeta(0.5 * welchDf, 0.5, welchDf / (welchDf + tWelch * tWelch)) * tails;
                        p1Cell.type = 1;
                        p1Cell.number = prob;
                    }
                }
            } else {
                ec.propagateError(4, sp);
            }
            break;
        }
    case 26:
        // GAMMALN
        {
            CellValue xCell = stack[sp];
            if (xCell.calculate(ec)) {
                // Non-positive x is rejected, because logGamma's reduction loop divides by x.
                if (xCell.number <= 0) {
                    xCell.setError((short) 6);
                    break;
                }
                // Example: x=4 gives ln 6 exactly, since logGamma ends integer arguments on the
                // product of shifts.
                xCell.number = logGamma(xCell.number);
            }
            break;
        }
    case 27:
        // COMBIN
        {
            CellValue nCell = stack[sp];
            CellValue kCell = stack[sp + 1];
            if (ec.compareAdjacent(sp)) {
                // k may not exceed n or be negative, and n must fit in an int for the casts below.
                if (nCell.number < kCell.number
                        || kCell.number < 0
                        || nCell.number > Integer.MAX_VALUE) {
                    nCell.setError((short) 6);
                    break;
                }
                // Example: n=5, k=2 gives about 10, as a double from log-gamma terms. Fractional
                // inputs are truncated first.
                nCell.number = binomialCoefficient((int)nCell.number, (int)kCell.number);
            }
            break;
        }
    case 28:
        // PERMUT
        {
            CellValue nCell = stack[sp];
            CellValue kCell = stack[sp + 1];
            if (ec.compareAdjacent(sp)) {
                if (nCell.number < kCell.number
                        || kCell.number < 0
                        || nCell.number > Integer.MAX_VALUE) {
                    nCell.setError((short) 6);
                    break;
                }
                int n = (int) nCell.number;
                int k = (int) kCell.number;
                // n!/(n−k)! via log-gamma: n=5, k=2 gives exp(ln 120 − ln 6) ≈ 20.
                nCell.number = Math.exp(
                    logGamma(n + 1.0)
                        - logGamma(n + 1.0 - k));
            }
            break;
        }
    case 29:
        // CONFIDENCE
        {
            CellValue alphaCell = stack[sp];
            CellValue sdCell = stack[sp + 1];
            CellValue nCell = stack[sp + 2];
            if (ec.evaluateArgs(3, sp)) {
                if (alphaCell.number <= 0
                        || alphaCell.number >= 1
                        || sdCell.number <= 0
                        || nCell.number < 1) {
                    alphaCell.setError((short) 6);
                    break;
                }
                double sd = sdCell.number;
                // The sample size is floored, so 10.7 counts as 10.
                double n2 = Math.floor(nCell.number);
                // Half-width z_{1−α/2}·sd/√n. Example: alpha 0.05, sd 1, n 100 gives about 1.96/10
                // ≈ 0.196.
                alphaCell.number = standardNormalInverse(1.0 - alphaCell.number / 2.0) * sd
                    / Math.sqrt(n2);
            }
            break;
        }
    case 30:
        // NEGBINOMDIST
        {
            if (ec.evaluateArgs(3, sp)) {
                CellValue xCell = stack[sp];
                double x = xCell.number;
                // The second and third operands are reached through the linked chain from the
                // first cell, not by stack index.
                CellValue betaCell = xCell.linked;
                double beta = betaCell.number;
                double alpha = betaCell.linked.number;
                // beta and alpha are the second and third operands; alpha must lie strictly inside
                // (0,1).
                if (x < 0 || beta <= 0 || alpha <= 0 || alpha >= 1) {
                    xCell.setError((short) 6);
                } else {
                    // Computes Γ(x+beta)/(Γ(beta)·Γ(x+1))·alpha^beta·(1−alpha)^x. Example: x=0,
                    // beta=1, alpha=0.5 gives 0.5.
                    xCell.number = betaDensity(x, beta, alpha);
                }
            }
            break;
        }
    default:
        break;
    }
}

/**
 * Second entry point that also receives the operand count, for functions with optional trailing
 * operands. It has branches for variants 0 to 2 only.
 */
public final void evaluateChecked(FormulaEvaluator ec, CellValue[] stack, int sp, int nArgs) {
    switch (variant) {
    case 0:
        // BETADIST
        {
            CellValue targetCell = stack[sp];
            if (ec.evaluateArgs(nArgs, sp)) {
                // Four or five operands supply a lower bound; fewer use 0.
                double lo = nArgs < 4 ? 0 : stack[sp + 3].number;
                // The upper bound comes only from a fifth operand; with exactly four it stays 1.
                double hi = nArgs != 5 ? 1 : stack[sp + 4].number;
                double p2 = targetCell.number;
                double alpha = stack[sp + 1].number;
                double beta = stack[sp + 2].number;
                // Bounds must be ordered and x must lie inside them; both shape parameters must be
                // positive.
                if (alpha <= 0 || beta <= 0 || lo >= hi
                        || p2 < lo || p2 > hi) {
                    targetCell.setError((short) 6);
                    break;
                }
                double p3 = p2;
                if (lo != 0 || hi != 1) {
                    // Rescales x onto the unit interval: x=15 with bounds 10 and 20 becomes 0.5.
                    p3 = (p3 - lo) / (hi - lo);
                }
                // Example: alpha=beta=1 makes the result the rescaled x itself.
                targetCell.number = regularizedBeta(alpha, beta, p3);
            }
            break;
        }
    case 1:
        // BETAINV
        {
            CellValue targetCell = stack[sp];
            if (ec.evaluateArgs(nArgs, sp)) {
                double lo = nArgs < 4 ? 0 : stack[sp + 3].number;
                double hi = nArgs != 5 ? 1 : stack[sp + 4].number;
                double p2 = targetCell.number;
                double alpha = stack[sp + 1].number;
                double beta = stack[sp + 2].number;
                // p must be in (0,1], the bounds must be ordered, and both shapes must be
                // positive.
                if (alpha <= 0 || beta <= 0 || lo >= hi
                        || p2 <= 0 || p2 > 1) {
                    targetCell.setError((short) 6);
                    break;
                }
                targetCell.number = betaQuantileScaled(p2, alpha, beta, lo, hi);
            }
            break;
        }
    case 2:
        // ZTEST
        {
            // A ModelState is kept in ec.statL. Each call stamps this instance as owner and
            // refreshes the scalar fields before the range is accumulated.
            ModelState model = (ModelState) ec.statL;
            if (model == null) {
                model = new ModelState();
                ec.statL = model;
            }
            model.owner = this;
            CellValue targetCell = stack[sp];
            CellValue secondCell = stack[sp + 1];
            CellValue thirdCell = stack[sp + 2];
            // Three operands mean the optional third value is present; it must be nonzero.
            model.hasSecond = nArgs == 3;
            // Only the scalar operands are calculated here. The first operand is left for
            // accumulateRange to process through the model.
            if (secondCell.calculate(ec) && (!model.hasSecond || thirdCell.calculate(ec))) {
                model.first = secondCell.number;
                if (model.hasSecond) {
                    model.second = thirdCell.number;
                    if (thirdCell.number == 0) {
                        targetCell.setError((short) 6);
                        break;
                    }
                }
            } else {
                ec.propagateError(nArgs, sp);
                break;
            }
            // On success this branch writes nothing to targetCell itself; the outcome depends on
            // accumulateRange and the model.
            ec.accumulateRange(model, 1, sp);
            break;
        }
    default:
        break;
    }
}

/**
 * Cumulative gives 1 − e^(−λx); density gives λ·e^(−λx). At x=0 these are 0 and λ.
 */
public static final double exponentialDistribution(double x, double lambda,
        boolean cumulative) {
    double y = Math.exp(-lambda * x);
    return (cumulative) ? (1 - y) : (lambda * y);
}

/**
 * Returns the right-tail probability P(F > f) as I_{df2/(df2+df1·f)}(df2/2, df1/2). Example:
 * df1=df2=2, f=1 gives x=0.5 and I_0.5(1,1) = 0.5.
 */
public static final double fDistributionCdf(double f, long df1, long df2) {
    return regularizedBeta(0.5*df2, 0.5*df1, df2 / (df2 + df1 * f));
}

public static final double fDistributionInverse(double p, long df1, long df2) {
    // q is the right-tail value at f = df2/df1, where the beta argument is exactly 0.5; it decides
    // which side of that point p lies on.
    double q = regularizedBeta(0.5*df2, 0.5*df1, 0.5);
    double r;
    // Large f (p below q) or tiny p inverts the same beta as fDistributionCdf and solves
    // df2/(df2+df1·f) = x for f.
    if (q > p || p < 0.001) {
        q = inverseRegularizedBeta(0.5*df2, 0.5*df1, p);
        r = (df2 - df2 * q) / (df1 * q);
    } else {
        // Otherwise inverts the complementary beta at 1 − p and converts with f =
        // df2·x/(df1·(1−x)). Example: df1=df2=2, p=0.5 gives x=0.5 and f=1.
        q = inverseRegularizedBeta(0.5*df1, 0.5*df2, 1 - p);
        r = df2 * q / (df1 * (1 - q));
    }
    return r;
}

/**
 * Forms (e^{2x} − 1)/(e^{2x} + 1) from one exponential; x=0 gives 0.
 */
public static final double hyperbolicTangent(double x) {
    double e = Math.exp(2 * x);
    return (e - 1) / (e + 1);
}

/**
 * Γ(x) for finite x. For |x| > 33 it delegates to gammaStirling. Otherwise it shifts x into [2,3)
 * by the recurrence, collecting factors in fact, and evaluates a rational fit there. NaN and
 * positive infinity pass through; negative infinity and zero give NaN.
 */
public static final double gamma(double x) {
    if (Double.isNaN(x)) {
        return x;
    }
    if (x >= Double.POSITIVE_INFINITY) {
        return x;
    }
    if (x <= Double.NEGATIVE_INFINITY) {
        return Double.NaN;
    }
    if (Math.abs(x) > 33) {
        return gammaStirling(x);
    }
    double fact = 1.0;
    // Downward recurrence Γ(x) = (x−1)·Γ(x−1): x=4.5 ends at 2.5 with fact = 3.5·2.5 = 8.75.
    while (x >= 3.0) {
        x--;
        fact *= x;
    }
    // Upward recurrence for x below 2 divides fact by each x before incrementing it.
    while (x < 2.0) {
        // Very small x returns fact / ((1 + c·x)·x) with a fixed c, in place of further division.
        if (x < 1e-9) {
            if (x == 0.0) {
                return Double.NaN;
            }
            return fact / ((1 + 0.5772156649015329 * x) * x);
        }
        fact /= x;
        x++;
    }
    // Integer arguments finish exactly: Γ(5) returns fact = 4·3·2 = 24.
    if (x == 2.0) {
        return fact;
    }
    // Rational fit on [2,3), evaluated at x − 2 in Horner form for numerator and denominator.
    x -= 2;
    double num = 0.0001601195224767519 * x + 0.001191351470065864;
    num = num * x + 0.010421379756176158;
    num = num * x + 0.04763678004571373;
    num = num * x + 0.20744822764843596;
    num = num * x + 0.4942148268014971;
    num = num * x + 1;
    double den = -2.3158187332412018e-05 * x + 0.0005396055804933034;
    den = den * x + -0.004456419138517973;
    den = den * x + 0.011813978522206045;
    den = den * x + 0.035823639860549865;
    den = den * x + -0.23459179571824337;
    den = den * x + 0.0714304917030273;
    den = den * x + 1;
    return fact * num / den;
}

// Stirling series for gamma, used for large arguments.
private static double gammaStirling(double x) {
    // A polynomial in 1/x gives the correction series multiplying the leading x^(x−0.5)·e^(−x)
    // term.
    double w = 1.0 / x;
    double series = 1.0 + w * ((((0.0007873113957930936 * w + -0.00022954996161337813) * w
        + -0.0026813261780578124) * w + 0.003472222216054587) * w + 0.08333333333334823);
    double e = Math.exp(x);
    double y;
    // For larger x the full power x^(x−0.5) exceeds the double range (150^149.5 is near 1e325).
    // The power is therefore computed as v·(v/e) with v = x^(x/2−0.25), dividing by e^x before the
    // second factor.
    if (x > 143.01608000000002) {
        double v = Math.pow(x, 0.5 * x - 0.25);
        y = v * (v / e);
    } else {
        y = Math.pow(x, x - 0.5) / e;
    }
    return 2.5066282746310007 * y * series;
}

/**
 * Cumulative uses the lower regularized gamma P(alpha, x/beta). The density is formed in log
 * space, and x = 0 returns 0 without evaluating the logarithm. Example: x=2, alpha=1, beta=2 gives
 * the cumulative P(1,1) = 1 − e^−1 ≈ 0.632.
 */
public static final double gammaDistribution(double x, double alpha, double beta,
        boolean cumulative) {
    if (cumulative) {
        return gammaLowerSeries(alpha, x / beta);
    }
    return (x == 0)
        ? 0
        : (Math.exp(Math.log(x) * (alpha - 1) + (-x / beta)
            - (Math.log(beta) * alpha + logGamma(alpha))));
}

/**
 * ln Γ(x). Below 13 it shifts z = x + y into [2,3), keeps the product of shifted factors in a, and
 * adds ln a to a rational fit at z − 2. From 13 upward it uses (x − 0.5)·ln x − x + c plus a
 * correction in 1/x². Above 1e8 the correction is dropped, and beyond a very large cutoff it
 * returns positive infinity.
 */
public static final double logGamma(double x) {
    if (x < 13) {
        double a = 1.0;
        double y = 0.0;
        double z = x;
        while (z >= 3) {
            y--;
            z = x + y;
            a *= z;
        }
        while (z < 2) {
            a /= z;
            y++;
            z = x + y;
        }
        // Integer x below 13 ends here exactly: x=4 gives a = 3·2 = 6 and returns ln 6.
        if (z == 2) {
            return Math.log(a);
        }
        // x now holds the fractional offset z − 2 in [0,1) used by the fit.
        x += y - 2;
        double p = -1378.2515256912088 * x + -38801.63151346379;
        p = p * x + -331612.9927388712;
        p = p * x + -1.1623709749276233E06;
        p = p * x + -1.7217370082083966E06;
        p = p * x + -853555.6642457655;
        double den = x + -351.81570143652357;
        den = den * x + -17064.21066518812;
        den = den * x + -220528.59055385448;
        den = den * x + -1.1393344436798252E06;
        den = den * x + -2.5325230717758294E06;
        den = den * x + -2.018891414335328E06;
        return Math.log(a) + x * p / den;
    }
    if (x > 2.5563480000000002E305) {
        return Double.POSITIVE_INFINITY;
    }
    double q = (x - 0.5) * Math.log(x) - x + 0.9189385332046728;
    if (x > 1E08) {
        return q;
    }
    double p2 = 1 / (x * x);
    // From 1000 to 1e8 a three-term correction is used; below 1000, a five-term fitted series.
    if (x >= 1000.0) {
        q += ((0.0007936507936507937 * p2
            - 0.002777777777777778) * p2
            + 0.08333333333333336) / x;
    } else {
        double p = 0.0008116141674705084 * p2 + -0.0005950619042843015;
        p = p * p2 + 0.000793650340457717;
        p = p * p2 + -0.0027777777773009965;
        p = p * p2 + 0.0833333333333332;
        q += p / x;
    }
    return q;
}

public static final double hypergeometricProbability(long k, long n1, long n2,
        long total) {
    // Log of C(n2,k)·C(total−n2, n1−k)/C(total, n1), the chance of k marked items in a draw of n1
    // from total that contains n2 marked. The three coefficients are built from log-gamma terms
    // and combined before a single exp.
    double lnProb = logGamma(n2 + 1.0)
        - (logGamma(k + 1.0) + logGamma(n2 + 1.0 - k))
        + (logGamma(total - n2 + 1.0)
            - (logGamma(n1 - k + 1.0)
                + logGamma(total - n2 + 1.0 - (n1 - k))))
        - (logGamma(total + 1.0)
            - (logGamma(n1 + 1.0) + logGamma(total + 1.0 - n1)));
    return Math.exp(lnProb);
}

// Lower regularized incomplete gamma function P(a, x).
public static final double gammaLowerSeries(double a, double x) {
    // Non-positive a or x returns 0.
    if (x <= 0 || a <= 0) {
        return 0.0;
    }
    // For x > 1 and x > a the continued fraction in incompleteGammaUpper is used and its result
    // complemented. The delegation tests in the two functions exclude each other, so neither call
    // hands back to the other.
    if (x > 1 && x > a) {
        return 1 - incompleteGammaUpper(a, x);
    }
    // Log of the prefactor x^a·e^(−x)/Γ(a). Below the fixed cutoff the result is 0 without calling
    // exp.
    double r = a * Math.log(x) - x - logGamma(a);
    if (r < -709.7827128933841) {
        return 0.0;
    }
    r = Math.exp(r);
    double ap = a;
    double del = 1.0;
    double sum = 1.0;
    // Series Σ x^n/((a+1)…(a+n)), stopped when the latest term is tiny relative to the sum.
    // Example: a=1, x=0.5 sums to (e^0.5 − 1)/0.5 and returns 1 − e^−0.5 ≈ 0.393.
    do {
        ap += 1.0;
        del *= x / ap;
        sum += del;
    } while (del / sum > 1.1102230246251565e-16);
    return sum * r / a;
}

// Upper regularized incomplete gamma function Q(a, x).
public static final double incompleteGammaUpper(double a, double x) {
    // Non-positive a or x returns 1, the complement of the lower function's 0.
    if (x <= 0 || a <= 0) {
        return 1.0;
    }
    // Below 1 or below a, the series in gammaLowerSeries is used and complemented.
    if (x < 1 || x < a) {
        return 1 - gammaLowerSeries(a, x);
    }
    double r = a * Math.log(x) - x - logGamma(a);
    if (r < -709.7827128933841) {
        return 0.0;
    }
    r = Math.exp(r);
    // Continued-fraction state: y starts at 1 − a, z at x + 2 − a, and the first convergent is
    // (x+1)/(z·x).
    double y = 1 - a;
    double z = x + y + 1;
    double c = 0.0;
    double p3 = 1.0;
    double p4 = x;
    double p2 = x + 1;
    double q4 = z * x;
    double ans = p2 / q4;
    double t;
    do {
        c += 1.0;
        y += 1.0;
        z += 2.0;
        double yc = y * c;
        double p1 = p2 * z - p3 * yc;
        double q1 = q4 * z - p4 * yc;
        // A zero denominator skips the update and forces another iteration by setting t to 1.
        if (q1 != 0) {
            double nextAns = p1 / q1;
            t = Math.abs((ans - nextAns) / nextAns);
            ans = nextAns;
        } else {
            t = 1.0;
        }
        p3 = p2;
        p2 = p1;
        p4 = q4;
        q4 = q1;
        // When the numerators grow large, all four recurrence terms are scaled by the same small
        // factor, which leaves their ratios unchanged.
        if (Math.abs(p1) > 4.503599627370496E15) {
            p3 *= 2.220446049250313e-16;
            p2 *= 2.220446049250313e-16;
            p4 *= 2.220446049250313e-16;
            q4 *= 2.220446049250313e-16;
        }
    } while (t > 1.1102230246251565e-16);
    // Multiplies the converged fraction by the prefactor. Example: a=1, x=2 gives e^−2 ≈ 0.135.
    return ans * r;
}

// Inverse of the upper regularized incomplete gamma function in x.
public static final double gammaQuantile(double alpha, double p) {
    // Bracket state: maxBound/maxValue track the smallest x seen with Q below p, and
    // minBound/minValue the largest x with Q at or above p. Q decreases in x.
    double maxBound = 1.7976931348623155E308;
    double maxValue = 0.0;
    double minBound = 0.0;
    double minValue = 1.0;
    double t = 1.0 / (9.0 * alpha);
    // A vanishing p returns positive infinity and p ≥ 1 returns 0.
    if (p < 1.0000000000000001e-20) {
        return Double.POSITIVE_INFINITY;
    }
    if (p >= 1.0) {
        return 0.0;
    }
    // Starting estimate alpha·w³ with t = 1/(9·alpha) and w built from the normal quantile of p.
    double w = 1.0 - t - standardNormalInverse(p) * Math.sqrt(t);
    double xb = alpha * w * w * w;
    double lgm = logGamma(alpha);
    double dx;
    // Up to 10 Newton steps, stopped early if xb leaves the bracket found so far. The loop header
    // applies each step as xb −= dx.
    for (int i = 0; i < 10 && !(xb > maxBound) && !(xb < minBound); xb -= dx, i++) {
        double yb = incompleteGammaUpper(alpha, xb);
        // Leaves Newton once Q falls outside the values recorded at the bracket ends.
        if (yb < maxValue || yb > minValue) {
            break;
        }
        if (yb < p) {
            maxBound = xb;
            maxValue = yb;
        } else {
            minBound = xb;
            minValue = yb;
        }
        double d = (alpha - 1.0) * Math.log(xb) - xb - lgm;
        if (d < -709.7827128933841) {
            break;
        }
        // Newton step for Q(alpha, x) − p; the derivative of Q in x is
        // −x^(alpha−1)·e^(−x)/Γ(alpha), taken here through logs.
        dx = (yb - p) / -Math.exp(d);
        // A step small relative to xb returns xb at once.
        if (Math.abs(dx / xb) < 5.551115123125783e-16) {
            return xb;
        }
    }
    double step = 0.0625;
    // No point with Q below p has been seen. xb grows by factors 1.0625, 1.125, 1.25, and so on
    // until Q drops below p, which sets the upper bound.
    if (maxBound == 1.7976931348623155E308) {
        if (xb <= 0.0) {
            xb = 1.0;
        }
        while (maxBound == 1.7976931348623155E308) {
            xb = (1.0 + step) * xb;
            double yb = incompleteGammaUpper(alpha, xb);
            if (!(yb >= p)) {
                maxBound = xb;
                maxValue = yb;
                break;
            }
            step += step;
        }
    }
    double bisect = 0.5;
    int dir = 0;
    // Up to 400 rounds of bracketed search. dir counts consecutive moves of the same bound, and a
    // change of side resets bisect to 0.5. The first moves on a side interpolate linearly between
    // the bracket values; longer runs push the trial point toward the bound that has not moved.
    for (int i = 0; i < 400; i++) {
        xb = minBound + bisect * (maxBound - minBound);
        double yc = incompleteGammaUpper(alpha, xb);
        // Stops when the bracket's relative width or Q's relative error from p drops below the
        // tolerance, or when xb is not positive.
        if (Math.abs((maxBound - minBound) / (minBound + maxBound)) < 5.551115123125783e-16
                || Math.abs((yc - p) / p) < 5.551115123125783e-16
                || xb <= 0.0) {
            break;
        }
        if (yc >= p) {
            minBound = xb;
            minValue = yc;
            if (dir < 0) {
                dir = 0;
                bisect = 0.5;
            } else if (dir > 1) {
                bisect = 0.5 * bisect + 0.5;
            } else {
                bisect = (p - maxValue) / (minValue - maxValue);
            }
            dir++;
        } else {
            maxBound = xb;
            maxValue = yc;
            if (dir > 0) {
                dir = 0;
                bisect = 0.5;
            } else if (dir < -1) {
                bisect = 0.5 * bisect;
            } else {
                bisect = (p - maxValue) / (minValue - maxValue);
            }
            dir--;
        }
    }
    return xb;
}

// Power series for the incomplete beta integral.
private static double betaSeries(double a, double b, double x) {
    // Sums 1/a plus terms (1−b)(2−b)…(n−b)·x^n/(n!·(a+n)), stopping when a term falls below a
    // threshold scaled by 1/a. The sum is then multiplied by x^a·Γ(a+b)/(Γ(a)·Γ(b)). Example:
    // a=b=1 makes every term zero and returns x.
    double ai = 1.0 / a;
    double u = (1.0 - b) * x;
    double v = u / (a + 1.0);
    double t1 = v;
    double t = u;
    double n = 2.0;
    double s = 0.0;
    double z = 1.1102230246251565e-16 * ai;
    while (Math.abs(v) > z) {
        u = (n - b) * x / n;
        t *= u;
        v = t / (a + n);
        s += v;
        n += 1.0;
    }
    s += t1 + ai;
    u = a * Math.log(x);
    // The direct gamma form is used only while a + b and |a·ln x| stay under fixed limits.
    // Otherwise the prefactor is combined in logs, and a log below the cutoff gives 0.
    if (a + b < 171.62437695630274 && Math.abs(u) < 709.7827128933841) {
        double t2 = gamma(a + b) / (gamma(a) * gamma(b));
        s = s * t2 * Math.pow(x, a);
    } else {
        t = logGamma(a + b) - logGamma(a)
            - logGamma(b) + u + Math.log(s);
        if (t < -708.3964185322642) {
            s = 0.0;
        } else {
            s = Math.exp(t);
        }
    }
    return s;
}

public static final double betaDensity(double a, double b, double x) {
    // Returns Γ(a+b)/(Γ(b)·Γ(a+1))·x^b·(1−x)^a in log space. The variant 30 branch of evaluate
    // passes its x, beta and alpha as a, b and x.
    return Math.exp(logGamma(a + b) - (logGamma(b) + logGamma(a + 1.0))
        + (Math.log(x) * b + Math.log(1.0 - x) * a));
}

public static final double normalDistribution(double x, double mean, double sd,
        boolean cumulative) {
    // Cumulative standardizes and calls standardNormalCdf, so x equal to the mean gives 0.5. The
    // density divides e^(−z²/2) by sd times a fixed constant.
    return (cumulative)
        ? standardNormalCdf((x - mean) / sd)
        : (Math.exp(-0.5 * Math.pow((x - mean) / sd, 2.0))
            / (sd * 2.5066282746310007));
}

public static final double standardNormalCdf(double x) {
    // t is x times a fixed scale. For |t| < 1 a rational function of t gives the result as 0.5 +
    // 0.5·y, and x=0 gives exactly 0.5.
    double t = x * 0.7071067811865476;
    double qz = Math.abs(t);
    if (qz < 1.0) {
        double z = t * t;
        double y = t * ((((9.604973739870516 * z
            + 90.02601972038427) * z
            + 2232.005345946843) * z
            + 7003.325141128053) * z
            + 55592.3013010395)
            / (((((z + 33.56171416475031) * z
            + 521.3579497801528) * z
            + 4594.3238297098005) * z
            + 22629.000061389095) * z
            + 49267.3942608636);
        return 0.5 + 0.5 * y;
    }
    double sign = t;
    double zAbs = qz;
    // z = −t², the exponent of the tail factor.
    double z = qz * -zAbs;
    // Positive t beyond 8.5, or an exponent below the cutoff, skips the fit and returns 1 or 0 by
    // sign.
    if (z >= -709.7827128933841 && sign <= 8.5) {
        double e = Math.exp(z);
        double num;
        double den;
        // One rational fit in |t| covers |t| below 8 and another covers larger |t|. Either gives
        // the lower tail, which is complemented for positive t.
        if (zAbs < 8.0) {
            num = (((((((2.461969814735305e-10 * zAbs
                + 0.5641895648310689) * zAbs
                + 7.4632105644227) * zAbs
                + 48.63719709856813) * zAbs
                + 196.5208329560771) * zAbs
                + 526.4451949954774) * zAbs
                + 934.5285271719576) * zAbs
                + 1027.5518868951572) * zAbs
                + 557.5353353693994;
            den = (((((((zAbs + 13.228195115474499) * zAbs
                + 86.70721408859897) * zAbs
                + 354.93777888781995) * zAbs
                + 975.7085017432055) * zAbs
                + 1823.9091668790975) * zAbs
                + 2246.33760818711) * zAbs
                + 1656.6630919416139) * zAbs
                + 557.5353408177278;
        } else {
            num = ((((0.5641895835477551 * zAbs
                + 1.2753667075997812) * zAbs
                + 5.019050422511805) * zAbs
                + 6.160210979930536) * zAbs
                + 7.409742699504489) * zAbs
                + 2.9788666537210027;
            den = (((((zAbs + 2.260528632201173) * zAbs
                + 9.396035249380015) * zAbs
                + 12.048953980809667) * zAbs
                + 17.08144507475659) * zAbs
                + 9.608968090632859) * zAbs
                + 3.369076451000815;
        }
        double y = 0.5 * e * num / den;
        if (sign > 0.0) {
            y = 1.0 - y;
        }
        // A fitted value outside [0,1] is replaced by 0 or 1 according to the sign of t.
        if (y >= 0.0 && y <= 1.0) {
            return y;
        }
    }
    return (sign <= 0.0) ? 0.0 : 1.0;
}

public static final double standardNormalInverse(double y0) {
    boolean code = true;
    double y = y0;
    // p ≤ 0 and p ≥ 1 return huge finite values of matching sign rather than infinities.
    if (y <= 0.0) {
        return -1.7976931348623155E308;
    }
    if (y >= 1.0) {
        return 1.7976931348623155E308;
    }
    // The upper tail is mirrored to 1 − y with code cleared, so the tail formula only sees small
    // y.
    if (y > 0.8646647167633873) {
        y = 1.0 - y;
        code = false;
    }
    // Central region: a rational function in r = y − 0.5 times a fixed scale; y=0.5 returns 0.
    if (y > 0.1353352832366127) {
        double r = y - 0.5;
        double r2 = r * r;
        double num = (((-59.96335010141079 * r2
            + 98.00107541859995) * r2
            + -56.67628574690703) * r2
            + 13.931260938727966) * r2
            + -1.2391658386738125;
        double den = (((((((r2 + 1.9544885833814176) * r2
            + 4.676279128988816) * r2
            + 86.36024213908907) * r2
            + -225.4626878541194) * r2
            + 200.26021238006066) * r2
            + -82.03722561683333) * r2
            + 15.905622512621168) * r2
            + -1.1833162112133;
        return 2.5066282746310007 * (r + r * (r2 * num) / den);
    }
    // Tail region: with x2 = √(−2·ln y), the start x2 − ln(x2)/x2 is corrected by a rational
    // function of 1/x2, using one fit below x2 = 8 and another above.
    double x2 = Math.sqrt(-2.0 * Math.log(y));
    double x0 = x2 - Math.log(x2) / x2;
    double elog = 1.0 / x2;
    double num;
    double den;
    if (x2 < 8.0) {
        num = (((((((4.0554489230596245 * elog
            + 31.525109459989388) * elog
            + 57.16281922464213) * elog
            + 44.08050738932008) * elog
            + 14.684956192885805) * elog
            + 2.186633068507903) * elog
            + -0.1402560791713545) * elog
            + -0.03504246268278482) * elog
            + -0.0008574567851546854;
        den = (((((((elog + 15.779988325646674) * elog
            + 45.39076351288792) * elog
            + 41.317203825467196) * elog
            + 15.04253856929075) * elog
            + 2.504649462083094) * elog
            + -0.1421829228547878) * elog
            + -0.038080640769157834) * elog
            + -0.0009332594808954573;
    } else {
        num = (((((((3.2377489177694607 * elog
            + 6.915228890689843) * elog
            + 3.9388102529247444) * elog
            + 1.3330346081580755) * elog
            + 0.2014853895491791) * elog
            + 0.012371663481782003) * elog
            + 0.00030158155350823543) * elog
            + 2.6580697468673755e-06) * elog
            + 6.239745391849832e-09;
        den = (((((((elog + 6.02427039364742) * elog
            + 3.6798356385616082) * elog
            + 1.3770209948908132) * elog
            + 0.21623699359449663) * elog
            + 0.013420400608854317) * elog
            + 0.0003280144646821278) * elog
            + 2.892478647453807e-06) * elog
            + 6.7901940800998135e-09;
    }
    double x = x0 - elog * num / den;
    // code stays true for the lower tail, where the quantile is negative.
    if (code) {
        x = -x;
    }
    return x;
}

public static final double poissonDistribution(long k, double lambda,
        boolean cumulative) {
    // Cumulative gives P(X ≤ k) = Q(k+1, λ); the mass λ^k·e^(−λ)/k! is formed in log space.
    // Example: λ=1, k=0 gives e^−1 for both.
    return (cumulative) ? incompleteGammaUpper(k + 1, lambda)
        : Math.exp(Math.log(lambda) * k + (-lambda) - logGamma((double)(k + 1)));
}

// Cumulative Student t distribution with df degrees of freedom.
public static final double tDistributionCdf(long df, double t) {
    // Returns P(T ≤ t). For t < −2 it uses the beta identity. Otherwise it computes z = P(|T| ≤
    // |t|) from a finite series in 1/(1 + x²/df): an arctangent plus series for odd df, the series
    // alone for even df. The result is 0.5 + 0.5·z with the sign of t. Example: df=2, t=1 gives z
    // = 1/√3 and about 0.789.
    if (t == 0.0) {
        return 0.5;
    }
    if (t < -2.0) {
        return 0.5 * regularizedBeta(0.5 * df, 0.5, df / (df + t * t));
    }
    double x;
    if (t < 0.0) {
        x = -t;
    } else {
        x = t;
    }
    double rk = 1.0 + x * x / df;
    double z;
    if ((df & 1L) != 0L) {
        double xsqk = x / Math.sqrt(df);
        double p = Math.atan(xsqk);
        // For df=1 the arctangent alone is the answer: t=1 gives z = 0.5 and P = 0.75.
        if (df > 1L) {
            double f = 1.0;
            double tz = 1.0;
            long j = 3L;
            double step = 1.0;
            // Index j advances by 2·step. Once j passes 10000·step, step grows tenfold and each
            // update raises the ratio to the power step, weighting the added term by step, so
            // large df need far fewer iterations.
            while (j <= df - 2L && tz / f > 1.1102230246251565e-16) {
                if (step > 1.0) {
                    tz *= Math.pow((j - 1L) / (rk * j), step);
                } else {
                    tz *= (j - 1L) / (rk * j);
                }
                f += step * tz;
                j = (long) (j + step * 2.0);
                if (j > 10000.0 * step) {
                    step *= 10.0;
                }
            }
            p += f * xsqk / rk;
        }
        z = p * 0.6366197723675814;
    } else {
        double f = 1.0;
        double tz = 1.0;
        long j = 2L;
        double step = 1.0;
        while (j <= df - 2L && tz / f > 1.1102230246251565e-16) {
            if (step > 1.0) {
                tz *= Math.pow((j - 1L) / (rk * j), step);
            } else {
                tz *= (j - 1L) / (rk * j);
            }
            f += step * tz;
            j = (long) (j + step * 2.0);
            if (j > 10000.0 * step) {
                step *= 10.0;
            }
        }
        z = f * x / Math.sqrt(rk * df);
    }
    if (t < 0.0) {
        z = -z;
    }
    return 0.5 + 0.5 * z;
}

// Inverse of the Student t distribution.
public static final double studentTQuantile(long df, double p) {
    // Returns t with P(T ≤ t) = p. For p in (0.25, 0.75) it inverts I(½, k/2) at |1 − 2p| and uses
    // t² = k·z/(1 − z). For the tails it inverts I(k/2, ½) at 2p, mirrored for upper p, and uses t
    // = √(k/z − k). Example: df=1, p=0.25 gives z=0.5 and about −1.
    double k = df;
    if (p > 0.25 && p < 0.75) {
        if (p == 0.5) {
            return 0.0;
        }
        double z = inverseRegularizedBeta(0.5, 0.5 * k, Math.abs(1.0 - 2.0 * p));
        double t = Math.sqrt(k * z / (1.0 - z));
        if (p < 0.5) {
            t = -t;
        }
        return t;
    }
    int sign = -1;
    if (p >= 0.5) {
        p = 1.0 - p;
        sign = 1;
    }
    double z = inverseRegularizedBeta(0.5 * k, 0.5, 2.0 * p);
    // When z is below k divided by that large constant, k/z would exceed it, so an infinity of the
    // tail's sign is returned.
    if (1.7976931348623155E308 * z < k) {
        return sign <= 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }
    return sign * Math.sqrt(k / z - k);
}

// Continued fraction expansion #1 for the incomplete beta integral.
private static double betaContinuedFraction(double a, double b, double x) {
    // Coefficients k1…k8 feed the two partial numerators of each iteration and advance by fixed
    // steps. pk/qk are the forward-recurrence convergents.
    double k1 = a;
    double k2 = a + b;
    double k3 = a;
    double k4 = a + 1.0;
    double k5 = 1.0;
    double k6 = b - 1.0;
    double k7 = k4;
    double k8 = a + 2.0;
    double pkm1 = 1.0;
    double pkm2 = 0.0;
    double qkm1 = 1.0;
    double qkm2 = 1.0;
    double r = 1.0;
    double ans = 1.0;
    int n = 0;

    do {
        double xk = -(x * k1 * k2) / (k3 * k4);
        double pk = pkm1 + pkm2 * xk;
        double qk = qkm1 + qkm2 * xk;
        pkm2 = pkm1;
        pkm1 = pk;
        qkm2 = qkm1;
        qkm1 = qk;
        xk = x * k5 * k6 / (k7 * k8);
        pk = pkm1 + pkm2 * xk;
        qk = qkm1 + qkm2 * xk;
        pkm2 = pkm1;
        pkm1 = pk;
        qkm2 = qkm1;
        qkm1 = qk;
        if (qk != 0) {
            r = pk / qk;
        }
        double t;
        if (r != 0) {
            t = Math.abs((ans - r) / r);
            ans = r;
        } else {
            t = 1.0;
        }
        // Stops when successive convergents agree within the relative tolerance. After 300
        // iterations the last convergent is returned.
        if (t < 3.3306690738754696e-16) {
            return ans;
        }
        k1 += 1.0;
        k2 += 1.0;
        k3 += 2.0;
        k4 += 2.0;
        k5 += 1.0;
        k6 -= 1.0;
        k7 += 2.0;
        k8 += 2.0;
        // Paired rescalings shrink or enlarge all four recurrence terms by one factor when they
        // drift out of range; the convergent ratio is unchanged.
        if ((Math.abs(qk) + Math.abs(pk)) > 4.503599627370496E15) {
            pkm2 *= 2.220446049250313e-16;
            pkm1 *= 2.220446049250313e-16;
            qkm2 *= 2.220446049250313e-16;
            qkm1 *= 2.220446049250313e-16;
        }
        if ((Math.abs(qk) < 2.220446049250313e-16) ||
           (Math.abs(pk) < 2.220446049250313e-16)) {
            pkm2 *= 4.503599627370496E15;
            pkm1 *= 4.503599627370496E15;
            qkm2 *= 4.503599627370496E15;
            qkm1 *= 4.503599627370496E15;
        }
    } while (++n < 300);
    return ans;
}

// Continued fraction expansion #2 for the incomplete beta integral.
private static double betaContinuedFractionSymmetric(double a, double b, double x) {
    double k1 = a;
    double k2 = b - 1.0;
    double k3 = a;
    double k4 = a + 1.0;
    double k5 = 1.0;
    double k6 = a + b;
    double k7 = a + 1.0;
    double k8 = a + 2.0;
    double pkm1 = 1.0;
    double pkm2 = 0.0;
    double qkm1 = 1.0;
    double qkm2 = 1.0;
    double r = 1.0;
    double ans = 1.0;
    // Same recurrence as betaContinuedFraction, but in z = x/(1 − x) with the roles of a + b and b
    // − 1 exchanged. regularizedBeta divides its result by 1 − x.
    double z = x / (1.0 - x);
    int n = 0;
    do {
        double xk = -(z * k1 * k2) / (k3 * k4);
        double pk = pkm1 + pkm2 * xk;
        double qk = qkm1 + qkm2 * xk;
        pkm2 = pkm1;
        pkm1 = pk;
        qkm2 = qkm1;
        qkm1 = qk;
        xk = z * k5 * k6 / (k7 * k8);
        pk = pkm1 + pkm2 * xk;
        qk = qkm1 + qkm2 * xk;
        pkm2 = pkm1;
        pkm1 = pk;
        qkm2 = qkm1;
        qkm1 = qk;
        if (qk != 0) {
            r = pk / qk;
        }
        double t;
        if (r != 0) {
            t = Math.abs((ans - r) / r);
            ans = r;
        } else {
            t = 1.0;
        }
        if (t < 3.3306690738754696e-16) {
            return ans;
        }
        k1 += 1.0;
        k2 -= 1.0;
        k3 += 2.0;
        k4 += 2.0;
        k5 += 1.0;
        k6 += 1.0;
        k7 += 2.0;
        k8 += 2.0;
        if ((Math.abs(qk) + Math.abs(pk)) > 4.503599627370496E15) {
            pkm2 *= 2.220446049250313e-16;
            pkm1 *= 2.220446049250313e-16;
            qkm2 *= 2.220446049250313e-16;
            qkm1 *= 2.220446049250313e-16;
        }
        if ((Math.abs(qk) < 2.220446049250313e-16) ||
           (Math.abs(pk) < 2.220446049250313e-16)) {
            pkm2 *= 4.503599627370496E15;
            pkm1 *= 4.503599627370496E15;
            qkm2 *= 4.503599627370496E15;
            qkm1 *= 4.503599627370496E15;
        }
    } while (++n < 300);
    return ans;
}

// Regularized incomplete beta function I_x(a, b).
public static final double regularizedBeta(double a, double b, double x) {
    // Negative shapes or x outside [0,1] give NaN; the endpoints return exactly 0 and 1.
    if (a < 0 || b < 0 || x < 0 || x > 1) {
        return Double.NaN;
    }
    if (x == 0) {
        return 0.0;
    }
    if (x == 1) {
        return 1.0;
    }
    double y;
    double xc;
    double aa;
    double bb;
    boolean flipped = false;
    // Small b·x with x not near 1 uses the power series directly. Example: I_0.5(2,2) takes this
    // path and gives 0.5.
    if (b*x <= 1 && x <= 0.9500000000000001) {
        y = betaSeries(a, b, x);
    } else {
        xc = 1.0 - x;
        // Past the mean a/(a+b), the shapes and x with 1 − x are swapped and the result
        // complemented at the end, using I_x(a,b) = 1 − I_{1−x}(b,a).
        if (x > a/(a + b)) {
            flipped = true;
            aa = b;
            bb = a;
            y = xc;
            xc = x;
        } else {
            aa = a;
            bb = b;
            y = x;
        }
        if (flipped && bb*y <= 1 && y <= 0.9500000000000001) {
            y = betaSeries(aa, bb, y);
        } else {
            double w;
            // The sign of y·(a+b−2) − (a−1) picks the continued-fraction form. The second form's
            // result is divided by the complement xc.
            if (y * (aa + bb - 2.0) - (aa - 1.0) < 0.0) {
                w = betaContinuedFraction(aa, bb, y);
            } else {
                w = betaContinuedFractionSymmetric(aa, bb, y);
                w /= xc;
            }
            double t1 = aa * Math.log(y);
            double t2 = bb * Math.log(xc);
            // The prefactor x^a·(1−x)^b·Γ(a+b)/(a·Γ(a)·Γ(b)) is formed directly when gamma and
            // both powers stay within limits; otherwise in logs, with the cutoff to 0.
            if (aa + bb < 171.62437695630274
                    && Math.abs(t1) < 709.7827128933841
                    && Math.abs(t2) < 709.7827128933841) {
                y = Math.pow(xc, bb) * Math.pow(y, aa) / aa * w * (gamma(aa + bb)
                    / (gamma(aa) * gamma(bb)));
            } else {
                y = t1 + (t2 + logGamma(aa + bb) - logGamma(aa)
                    - logGamma(bb) + Math.log(w / aa));
                if (y < -708.3964185322642) {
                    y = 0.0;
                } else {
                    y = Math.exp(y);
                }
            }
        }
        if (flipped) {
            // A complemented result at or below the threshold becomes the double just below 1
            // instead of 1.
            if (y <= 1.1102230246251565e-16) {
                y = 0.9999999999999999;
            } else {
                y = 1.0 - y;
            }
        }
    }
    return y;
}

// Inverse of the regularized incomplete beta function in x.
public static final double inverseRegularizedBeta(double a, double b, double p) {
    if (p <= 0) {
        return 0.0;
    }
    if (p >= 1) {
        return 1.0;
    }
    // Bracket state: xl/yl and xu/yu hold the lower and upper x and their beta values, starting at
    // the endpoints 0 and 1.
    double xl = 0.0;
    double yl = 0.0;
    double xu = 1.0;
    double yu = 1.0;
    boolean newtonDone = false;
    boolean nearRoot = false;
    boolean flipped;
    double x;
    done: {
        double precision;
        double a2;
        double b2;
        double p2;
        double j;
        // With both shapes above 1, a normal-quantile approximation gives the start, working on
        // the mirrored problem when p > 0.5, with a looser precision. Otherwise the start is the
        // mean a/(a+b) with a tighter precision.
        if (!(a <= 1) && !(b <= 1)) {
            precision = 0.0001;
            double w = -standardNormalInverse(p);
            if (p > 0.5) {
                flipped = true;
                a2 = b;
                b2 = a;
                p2 = 1 - p;
                w = -w;
            } else {
                flipped = false;
                a2 = a;
                b2 = b;
                p2 = p;
            }
            double t = (w * w - 3.0) / 6.0;
            double h = 2.0 / (1.0 / (2.0 * a2 - 1.0) + 1.0 / (2.0 * b2 - 1.0));
            double lambda = 2.0 * (w * Math.sqrt(h + t) / h - (1.0 / (2.0 * b2 - 1.0)
                - 1.0 / (2.0 * a2 - 1.0)) * (t + 0.8333333333333334 - 2.0 / (3.0 * h)));
            if (lambda < -708.3964185322642 && 1.0 <= 0.0) {
                x = 0.0;
                break done;
            }
            // With lambda = 0 the starting x is the mean a2/(a2 + b2).
            x = a2 / (a2 + b2 * Math.exp(lambda));
            j = regularizedBeta(a2, b2, x);
            // A start within 20% relative error skips halving and goes straight to Newton.
            if (Math.abs((j - p2) / p2) < 0.2) {
                nearRoot = true;
            }
        } else {
            precision = 1.0000000000000002e-06;
            flipped = false;
            a2 = a;
            b2 = b;
            p2 = p;
            x = a2 / (a2 + b2);
            j = regularizedBeta(a2, b2, x);
        }
        // The search loop alternates bracketed halving and one pass of up to 8 Newton steps. If
        // Newton does not converge, precision tightens and halving resumes; newtonDone then ends
        // the loop once halving is close again.
        search: while (true) {
            if (!nearRoot) {
                // interval halving
                int dir = 0;
                double bisect = 0.5;
                // Iteration 0 reuses the starting x and j only to set the first bracket end.
                for (int i = 0; i < 100; i++) {
                    if (i != 0) {
                        x = xl + bisect * (xu - xl);
                        // Keeps each trial x strictly below 1.
                        if (x == 1.0) {
                            x = 0.9999999999999999;
                        }
                        if (x == 0.0) {
                            bisect = 0.5;
                            x = xl + bisect * (xu - xl);
                            if (x == 0.0 && x <= 0.0) {
                                x = 0.0;
                                break search;
                            }
                        }
                        j = regularizedBeta(a2, b2, x);
                        // A narrow bracket or a small relative error hands over to Newton.
                        if (Math.abs((xu - xl) / (xu + xl)) < precision) {
                            nearRoot = true;
                            continue search;
                        }
                        if (Math.abs((j - p2) / p2) < precision) {
                            nearRoot = true;
                            continue search;
                        }
                    }
                    // Same bias scheme as gammaQuantile's search, with an extra stage: after more
                    // than three moves of one bound, bisect is pushed quadratically toward the far
                    // end.
                    if (j < p2) {
                        xl = x;
                        yl = j;
                        if (dir < 0) {
                            dir = 0;
                            bisect = 0.5;
                        } else if (dir > 3) {
                            bisect = 1.0 - (1.0 - bisect) * (1.0 - bisect);
                        } else if (dir > 1) {
                            bisect = 0.5 * bisect + 0.5;
                        } else {
                            bisect = (p2 - j) / (yu - yl);
                        }
                        dir++;
                        // Once the lower bound passes 0.75 the problem is mirrored: shapes
                        // swapped, p complemented, x reflected and the bracket reset. The search
                        // then continues on the mirrored function.
                        if (xl > 0.75) {
                            if (flipped) {
                                flipped = false;
                                a2 = a;
                                b2 = b;
                                p2 = p;
                            } else {
                                flipped = true;
                                a2 = b;
                                b2 = a;
                                p2 = 1.0 - p;
                            }
                            x = 1.0 - x;
                            j = regularizedBeta(a2, b2, x);
                            xl = 0.0;
                            yl = 0.0;
                            xu = 1.0;
                            yu = 1.0;
                            continue search;
                        }
                    } else {
                        xu = x;
                        // In mirrored form, an upper bound this close to 0 means the answer is at
                        // the top end; x = 0 is mapped to just below 1 by the final flip.
                        if (flipped && xu < 1.1102230246251565e-16) {
                            x = 0.0;
                            break search;
                        }
                        yu = j;
                        if (dir > 0) {
                            dir = 0;
                            bisect = 0.5;
                        } else if (dir < -3) {
                            bisect *= bisect;
                        } else if (dir < -1) {
                            bisect = 0.5 * bisect;
                        } else {
                            bisect = (j - p2) / (yu - yl);
                        }
                        dir--;
                    }
                    // A lower bound at 1 ends the search just below 1.
                    if (!(xl < 1.0)) {
                        x = 0.9999999999999999;
                        break search;
                    }
                }
                // Halving used its 100 rounds: a positive x goes back to the top of the search
                // loop, otherwise the result is 0.
                if (x > 0.0) {
                    continue;
                }
                x = 0.0;
                break;
            }
            if (newtonDone) {
                break;
            }
            newtonDone = true;
            // Newton-Raphson refinement
            double lgm = logGamma(a2 + b2) - logGamma(a2) - logGamma(b2);
            for (int i = 0; i < 8; i++) {
                if (i != 0) {
                    j = regularizedBeta(a2, b2, x);
                }
                // A beta value outside the bracket values snaps x to that bracket end; otherwise
                // the bracket is tightened around x.
                if (j < yl) {
                    x = xl;
                    j = yl;
                } else if (j > yu) {
                    x = xu;
                    j = yu;
                } else if (j < p2) {
                    xl = x;
                    yl = j;
                } else {
                    xu = x;
                    yu = j;
                }
                if (x == 1.0 || x == 0.0) {
                    break;
                }
                // Log density (a−1)·ln x + (b−1)·ln(1−x) + lgm. A value below the cutoff ends the
                // search with the current x; one above the upper limit ends only this Newton pass.
                double d = (a2 - 1.0) * Math.log(x) + (b2 - 1.0) * Math.log(1.0 - x) + lgm;
                if (d < -708.3964185322642) {
                    break search;
                }
                if (d > 709.7827128933841) {
                    break;
                }
                // Newton step on I_x − p, whose derivative in x is the density.
                double t = (j - p2) / Math.exp(d);
                double u = x - t;
                // Steps that land outside the bracket are replaced by a partial move toward that
                // bracket end, scaled by x's relative position in the bracket.
                if (u <= xl) {
                    j = (x - xl) / (xu - xl);
                    u = xl + 0.5 * j * (x - xl);
                    if (u <= 0.0) {
                        break;
                    }
                }
                if (u >= xu) {
                    j = (xu - x) / (xu - xl);
                    u = xu - 0.5 * j * (xu - x);
                    if (u >= 1.0) {
                        break;
                    }
                }
                x = u;
                // A step small relative to x ends the whole search.
                if (Math.abs(t / x) < 1.4210854715202004e-14) {
                    break search;
                }
            }
            // Newton did not converge, so precision tightens and halving resumes from the current
            // bracket.
            precision = 2.842170943040401e-14;
            nearRoot = false;
        }
    }
    // Undoes a mirroring still in effect; a mirrored x at or near 0 maps to just below 1.
    if (flipped) {
        if (x <= 1.1102230246251565e-16) {
            x = 0.9999999999999999;
        } else {
            x = 1.0 - x;
        }
    }
    return x;
}

public static final double weibullDistribution(double x, double alpha, double beta,
        boolean cumulative) {
    // Cumulative gives 1 − e^{−(x/β)^α}. Example: x = β gives 1 − e^−1 ≈ 0.632 for any α.
    if (cumulative) {
        return 1.0 - Math.exp(-Math.pow(x / beta, alpha));
    }
    // Density α·x^(α−1)·e^{−(x/β)^α}/β^α. Example: α=1 reduces it to e^(−x/β)/β.
    return alpha * Math.pow(x, alpha - 1.0) * Math.exp(-Math.pow(x / beta, alpha))
        / Math.pow(beta, alpha);
}

}
